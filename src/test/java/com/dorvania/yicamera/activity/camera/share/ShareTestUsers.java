package com.dorvania.yicamera.activity.camera.share;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvania.yicamera.Cameras;
import com.dorvania.yicamera.SignedIn;

import java.util.concurrent.atomic.AtomicReference;

/** Sharing and baby tests: accounts (through SignedIn), a bound camera, invitations, the device list. */
public final class ShareTestUsers {
    private ShareTestUsers() {
    }

    /** Signs account up (if new) and in through the shared helper; returns its user id. */
    public static String signUpAndSignIn(String account) {
        return SignedIn.as(account, SignedIn.PASSWORD).getUserName();
    }

    /** Signs account in again; returns its user id. */
    public static String signIn(String account) {
        return signUpAndSignIn(account);
    }

    /** A camera that the signed-in user's bind key reaches binds itself to that account. */
    public static void bindCamera(String uid, String did, String model) {
        Cameras.bind(uid, did, model);
    }

    /** The signed-in owner invites userId to the camera uid through the app's share call. */
    public static void invite(String uid, String userId) throws Exception {
        AtomicReference<Object> done = new AtomicReference<>();
        com.dorvania.yicamera.base.DeviceShareManager.getInstance().sendDeviceShareMessage(uid, null, null, 2, userId,
                (success, status, result) -> done.set(success));
        if (!Boolean.TRUE.equals(await(done))) {
            throw new AssertionError("invitation failed");
        }
    }

    /** The signed-in invitee accepts every waiting invitation through the app's share calls. */
    @SuppressWarnings("unchecked")
    public static void acceptAll() throws Exception {
        AtomicReference<Object> list = new AtomicReference<>();
        com.dorvania.yicamera.base.DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee(
                (success, status, result) -> list.set(result));
        for (com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee i
                : (java.util.List<com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee>) await(list)) {
            AtomicReference<Object> done = new AtomicReference<>();
            com.dorvania.yicamera.base.DeviceShareManager.getInstance().acceptDeviceShareInvitation(i.inviteToken, true,
                    (success, status, result) -> done.set(success));
            await(done);
        }
    }

    /** The signed-in user's cameras, loaded into the app's DeviceManager by its own call. */
    @SuppressWarnings("unchecked")
    public static java.util.List<com.dorvania.yicamera.bean.DeviceInfo> loadDevices() throws Exception {
        AtomicReference<Object> list = new AtomicReference<>();
        com.dorvania.yicamera.db.DeviceManager.getDeviceManager().getMyDeviceList().subscribe(list::set, list::set);
        return (java.util.List<com.dorvania.yicamera.bean.DeviceInfo>) await(list);
    }

    public static Object await(AtomicReference<Object> ref) throws InterruptedException {
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    /** Lets the main looper and the app's background threads run until done holds (at most 5 s). */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

}
