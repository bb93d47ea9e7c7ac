package com.dorvania.yicamera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a signed-in user on the cloud stand-in. The account is registered through the app's own
 * UserApi calls (captcha id, then register with the captcha text read off the stand-in), activated by opening the
 * activation mail's link, then signed in through UserManager.loginYiAccount (the e-mail login screens' call),
 * followed by what the app does after a sign-in: AppInitializer.restartServices() (login screen) and
 * UserManager.initCloudAccount (MainActivity).
 */
public final class SignedIn {
    private static final AtomicInteger serial = new AtomicInteger();
    public static final String PASSWORD = "Passw0rd!";

    private SignedIn() {
    }

    /** A new account (user&lt;n&gt;@example.com, PASSWORD), signed in. */
    public static UserInfo user() {
        return as("user" + System.nanoTime() % 1000000 + "x" + serial.incrementAndGet() + "@example.com", PASSWORD);
    }

    /** Signs in as email (registering and activating it first if the stand-in doesn't know it). */
    public static UserInfo as(String email, String password) {
        register(email, password);
        AtomicReference<Integer> code = new AtomicReference<>();
        UserManager.getInstance().loginYiAccount(email, password, new Callback2<Boolean>() {
            @Override
            public void onSuccess(int status, Boolean activated) {
                code.set(status);
            }

            @Override
            public void onFailure(int errorCode, Bundle data) {
                code.set(errorCode);
            }
        });
        until(() -> code.get() != null);
        if (code.get() != 20000) {
            throw new IllegalStateException("sign-in of " + email + " answered " + code.get());
        }
        AppInitializer.getInstance().restartServices();
        UserManager.getInstance().initCloudAccount(RuntimeEnvironment.getApplication());
        return UserManager.getInstance().getUserInfo();
    }

    /** Registers email through the app's UserApi (20254, already there, is fine) and opens its activation link. */
    public static void register(String email, String password) {
        JSONObject id = call(cb -> new UserApi(null, null).getValidationCodeId(cb));
        String captchaId = id.optString("validationCodeId");
        JSONObject answer = call(cb -> new UserApi(null, null).register("Tester", email, password, "en",
                TestAntsApplication.cloud.captchaText(captchaId), String.valueOf(System.currentTimeMillis()), "US",
                "1.0", "1.2.8_20240618", "robolectric", captchaId, cb));
        int code = answer.optInt("code");
        if (code == 20254) {
            return;
        }
        if (code != 20000) {
            throw new IllegalStateException("register of " + email + " answered " + answer);
        }
        activate(email);
    }

    /** Opens the link of the last activation mail the stand-in sent to email. */
    public static void activate(String email) {
        try {
            HttpURLConnection link = (HttpURLConnection) new URL(TestAntsApplication.cloud.activationLink(email)).openConnection();
            link.getInputStream().readAllBytes();
            link.disconnect();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Request {
        void send(SessionCallback callback);
    }

    private static JSONObject call(Request request) {
        AtomicReference<JSONObject> out = new AtomicReference<>();
        request.send(new SessionCallback() {
            @Override
            public void handleFailure(int statusCode, String msg) {
                out.set(new JSONObject());
            }

            @Override
            public void handleSuccess(int responseCode, JSONObject json) {
                out.set(json == null ? new JSONObject() : json);
            }
        });
        until(() -> out.get() != null);
        return out.get();
    }

    /** Runs the main looper (and lets background threads work) until done holds; fails after 10 s. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sets the phone's time zone, for one test, to where it is now about midday, so that recordings made minutes
     * before now stand on today whatever the hour the test runs (near midnight they fell on yesterday). */
    public static org.junit.rules.TestRule midday() {
        return new org.junit.rules.ExternalResource() {
            private final java.util.TimeZone zone = java.util.TimeZone.getDefault();

            @Override
            protected void before() {
                int hour = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")).get(java.util.Calendar.HOUR_OF_DAY);
                java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
            }

            @Override
            protected void after() {
                java.util.TimeZone.setDefault(zone);
            }
        };
    }
}
