/*
 * Drives the home screen with a fresh signed-in account on the local cloud server: an agreement
 * published between two starts is asked for and recorded on the server; two accelerometer readings
 * make a shake that leads through a dialog to FeedbackActivity, which uploads a log holding the
 * advice; a connect count of 5 and a resolvable app market make the rate dialog open the store; a
 * password reset done through UserApi without this session makes home finish and the login screen
 * show the expiry message.
 */
package com.dorvania.yicamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.widget.EditText;
import android.widget.TextView;
import com.dorvania.yicamera.ApiCall;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.user.FeedbackActivity;
import com.dorvania.yicamera.api.CloudApi;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.bean.UserInfo;
import com.syvolin.base.util.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

/** Home's own prompts: updated user agreement, shake to send feedback with logs, rate the app;
 * the forced sign-out (the password reset on another phone). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    @Test
    public void anUpdatedAgreementIsAskedForOnTheNextStartAndRecorded() throws Exception {
        UserInfo user = SignedIn.user();
        // The first start runs before version 2.0 is published, so the new version appears only
        // between this start and the next.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestAntsApplication.cloud.publishAgreement("2.0");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screens.tapInDialog(main, com.syvolin.base.R.id.btnAntsDialogRight);
            // The tap sends the acceptance by a server call whose answer comes later, so the
            // server's agreement event is polled until it shows 2.0.
            SignedIn.until(() -> "2.0".equals(ApiCall.of(cb -> new CloudApi(user.loadToken(), user.getTokenSecret())
                    .getAgreementEvent(user.getUserName(), cb)).optString("agreement_version")));
            assertEquals(1, ApiCall.of(cb -> new CloudApi(user.loadToken(), user.getTokenSecret())
                    .getAgreementEvent(user.getUserName(), cb)).optInt("type"));
        } finally {
            // cloud is a static field started once and kept, so the agreement version is set back
            // even when an assert fails.
            TestAntsApplication.cloud.publishAgreement("1.0");
        }
    }

    @Test
    public void shakingOpensFeedbackWhichUploadsTheReport() {
        UserInfo user = SignedIn.user();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric makes the accelerometer object the sensor events below name.
        Sensor sensor = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // A reading at rest, then after a short pause a jump to 40 on every axis; the pair is fed
        // straight to the activity's listener as the shake.
        main.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0, 0, 0}).build());
        try {
            Thread.sleep(130);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        main.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{40, 40, 40}).build());
        // tapInDialog waits until a dialog fragment shows a dialog, then taps its feedback entry;
        // home then starts the feedback screen.
        Screens.tapInDialog(main, R.id.tvFeedback);
        Intent toFeedback = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), toFeedback.getComponent().getClassName());

        // Built from home's intent, so the feedback screen gets what home put in it.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, toFeedback).setup().get();
        ((EditText) feedback.findViewById(R.id.edtUser)).setText("tester_1");
        ((EditText) feedback.findViewById(R.id.edtContent)).setText("The picture freezes");
        feedback.findViewById(R.id.btnOk).performClick();
        // The upload ends later, so the server is polled until it holds text under "log-" plus the
        // user name.
        SignedIn.until(() -> TestAntsApplication.cloud.uploadedText("log-" + user.getUserName()) != null);
        assertTrue(TestAntsApplication.cloud.uploadedText("log-" + user.getUserName()).contains("Advice: The picture freezes"));
    }

    @Test
    public void afterFiveGoodConnectsTheRateDialogOpensTheStore() {
        SignedIn.user();
        // Presetting the count to 5 puts the start past the five good connects the rate prompt
        // waits for.
        PreferenceManager.getInstance().putInt("COUNT_OF_SUCCESS_CONNECT", 5);
        // Robolectric's package manager resolves no app-market activity unless one is registered;
        // this entry makes the main market intent resolve.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MARKET), store);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops what home started during setup, so later reads see only what the tap starts.
        shadowOf(main).clearNextStartedActivities();
        Screens.tapInDialog(main, com.syvolin.base.R.id.btnAntsDialogRight);

        // The store intent is read from the application's list of started activities, not home's.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());
        assertTrue(PreferenceManager.getInstance().getBoolean("IS_APP_RATED_BY_USER", false));
    }

    @Test
    public void aPasswordResetOnAnotherPhoneSignsOutWithItsMessage() {
        String email = SignedIn.user().getEmail();
        // The other phone: the forgotten-password reset, which ends the account's sessions.
        String id = ApiCall.of(cb -> new UserApi(null, null).getValidationCodeId(cb)).optString("validationCodeId");
        // The captcha text is read off the server for the id just fetched.
        ApiCall.of(cb -> new UserApi(null, null).requestResetPassword(email, TestAntsApplication.cloud.captchaText(id), id, cb));
        // The reset code is the last "reset" message the server sent to this e-mail.
        ApiCall.of(cb -> new UserApi(null, null).resetPassword(email, "NewPassw0rd!",
                TestAntsApplication.cloud.lastMessage(email, "reset"), cb));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home finds its session ended and finishes; the polling waits for that.
        SignedIn.until(main::isFinishing);
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginAreaSelectActivity.class.getName(), toLogin.getComponent().getClassName());
        // Built from the intent home sent, as the system would start it.
        LoginAreaSelectActivity login = Robolectric.buildActivity(LoginAreaSelectActivity.class, toLogin).setup().get();
        SignedIn.until(() -> DialogClicks.shown(login) != null);
        TextView message = DialogClicks.shown(login).getView().findViewById(com.syvolin.base.R.id.tvAntsDialogContent);
        assertEquals(login.getString(R.string.account_login_expire), message.getText().toString());
    }
}
