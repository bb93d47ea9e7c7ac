package com.dorvania.yicamera.activity.camera.share;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.api.SessionCallback;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** Accounts for the sharing and baby tests: signed up, activated and signed in through the app's own calls. */
public final class ShareTestUsers {
    private ShareTestUsers() {
    }

    /** Registers account (password "secret1"), opens its activation mail, signs in; returns the user id. */
    public static String signUpAndSignIn(String account) throws Exception {
        String cloud = TestAntsApplication.cloud.url();
        String id = new JSONObject(get(cloud + "/v4/users/validation_code_id")).getString("validationCodeId");
        AtomicReference<Object> done = new AtomicReference<>();
        new UserApi(null, null).register("", account, "secret1", "en", TestAntsApplication.cloud.captchaText(id),
                "0", "US", "1.0", "1", "phone", id, new SessionCallback() {
                    @Override
                    public void handleSuccess(int code, JSONObject response) {
                        done.set(response);
                    }

                    @Override
                    public void handleFailure(int code, String err) {
                        done.set(err);
                    }
                });
        await(done);
        get(TestAntsApplication.cloud.activationLink(account));
        return signIn(account);
    }

    /** Signs account in again through the app's login call; returns its user id. */
    public static String signIn(String account) throws Exception {
        AtomicReference<Object> done = new AtomicReference<>();
        UserManager.getInstance().loginYiAccountByMobileOrEmail(account, "secret1", new Callback2<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean flag) {
                done.set(code);
            }

            @Override
            public void onFailure(int code, Bundle bundle) {
                done.set("failed " + code);
            }
        });
        if (!Integer.valueOf(20000).equals(await(done))) {
            throw new AssertionError("sign-in failed: " + done.get());
        }
        return UserManager.getInstance().getUserInfo().getUserName();
    }

    /** A camera that the signed-in user's bind key reaches binds itself to that account. */
    public static void bindCamera(String uid, String did, String model) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        CloudApi.getBindKey(UserManager.getInstance().getUserInfo().getUserName()).subscribe(answer::set, answer::set);
        JSONObject key = (JSONObject) await(answer);
        if (!TestAntsApplication.cloud.bindDevice(key.getJSONObject("data").getString("bindkey"), uid, did, model, "pw")) {
            throw new AssertionError("bind failed");
        }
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

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
