package com.dorvania.yicamera.activity.camera.setting;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.http.okhttp.exception.OkHttpException;

import io.reactivex.Observable;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/**
 * Test helper of the settings jobs: a user registered, activated and signed in through the app's own calls, with
 * one camera (a stand-in on the P2P network) bound to the bind key the app asks for, and the app's device list
 * loaded from the cloud as the camera tab loads it.
 */
public final class OwnCamera {
    /** The camera's uid (a new one for each bind: the cloud stand-in lives as long as the test run). */
    public static String UID;
    private static int accounts;

    private OwnCamera() {
    }

    /** Signs a new user in and binds camera UID (model) to it; returns the camera. */
    public static CameraDevice bind(String model) {
        String email = "set" + (++accounts) + "x" + System.nanoTime() + "@example.com";
        UserApi api = new UserApi(null, null);
        String id = call(api::getValidationCodeId).optJSONObject("data").optString("validationCodeId");
        String typed = TestAntsApplication.cloud.captchaText(id);
        call(cb -> api.register("Tester", email, "Secret123", "en-US", typed, "0", "US", "1", "1", "test", id, cb));
        try {
            HttpURLConnection link = (HttpURLConnection) new URL(TestAntsApplication.cloud.activationLink(email)).openConnection();
            link.getResponseCode();
            link.disconnect();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        AtomicReference<Object> done = new AtomicReference<>();
        UserManager.getInstance().loginYiAccount(email, "Secret123", new Callback2<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean flag) {
                done.set(code);
            }

            @Override
            public void onFailure(int code, Bundle bundle) {
                done.set("failed " + code);
            }
        });
        until(() -> done.get() != null);
        if (!Integer.valueOf(20000).equals(done.get())) {
            throw new AssertionError("sign-in " + done.get());
        }
        String userId = UserManager.getInstance().getUserInfo().getUserName();
        UID = "TNPUSAQ-" + (222000 + accounts) + "-ABCDE";
        String key = ((JSONObject) first(CloudApi.getBindKey(userId))).optJSONObject("data").optString("bindkey");
        CameraDevice camera = CameraNetwork.add(new CameraDevice(UID, "did222222", "viewpass", model));
        if (!TestAntsApplication.cloud.bindDevice(key, UID, "did222222", model, "viewpass")) {
            throw new AssertionError("bind refused");
        }
        loadDevices();
        return camera;
    }

    /** The app's device list, fetched from the cloud as the camera tab fetches it. */
    public static void loadDevices() {
        first(DeviceManager.getInstance().getMyDeviceList());
    }

    /** The first item (or error) of an app call that answers on the main thread. */
    public static Object first(Observable<?> call) {
        AtomicReference<Object> got = new AtomicReference<>();
        call.subscribe(got::set, got::set);
        until(() -> got.get() != null);
        return got.get();
    }

    private static JSONObject call(java.util.function.Consumer<ResponseCallback> request) {
        AtomicReference<Object> got = new AtomicReference<>();
        request.accept(new ResponseCallback() {
            @Override
            public void onJsonResponse(int status, JSONObject response) {
                got.set(response);
            }

            @Override
            public void onFailure(int status, OkHttpException e) {
                got.set(e);
            }
        });
        until(() -> got.get() != null);
        if (!(got.get() instanceof JSONObject) || ((JSONObject) got.get()).optInt("code") != 20000) {
            throw new AssertionError("cloud answered " + got.get());
        }
        return (JSONObject) got.get();
    }

    /** Runs the main looper until done holds (at most 10 s). */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
