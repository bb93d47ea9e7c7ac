package com.dorvania.yicamera;

import android.os.Bundle;

import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;

import java.util.concurrent.atomic.AtomicReference;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/**
 * Test helper: a signed-in user with one camera bound to the account the way pairing binds it (a bind key
 * from the app's own call, handed to the camera, which binds itself on the cloud stand-in), the camera
 * reachable on the P2P network, and the app's device list refreshed.
 */
public final class BoundCamera {
    public static final String VIEW_PASSWORD = "viewpw";

    private BoundCamera() {
    }

    private static int serial;

    /** A new camera of this model (a fresh uid each call) bound to a new signed-in user. */
    public static CameraDevice bind(String model) {
        String uid = String.format("TNPUSAQ-%06d-CAMRA", ++serial + System.nanoTime() % 900000);
        SignedIn.user();
        AtomicReference<String> key = new AtomicReference<>();
        HttpClientFactory.getClient(false).getSecurityCode(UserManager.getInstance().getUserInfo().getUserAccount(),
                new Callback2<String>() {
                    @Override
                    public void onSuccess(int code, String bindKey) {
                        key.set(bindKey);
                    }

                    @Override
                    public void onFailure(int code, Bundle extra) {
                        key.set("");
                    }
                });
        SignedIn.until(() -> key.get() != null);
        CameraDevice camera = CameraNetwork.add(new CameraDevice(uid, uid, VIEW_PASSWORD, model));
        if (!TestAntsApplication.cloud.bindDevice(key.get(), uid, uid, model, VIEW_PASSWORD)) {
            throw new IllegalStateException("bind refused");
        }
        AtomicReference<Object> listed = new AtomicReference<>();
        DeviceManager.getDeviceManager().getMyDeviceList().subscribe(listed::set, listed::set);
        SignedIn.until(() -> listed.get() != null);
        DeviceInfo device = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (device == null) {
            throw new IllegalStateException("bound camera not listed: " + listed.get());
        }
        return camera;
    }
}
