/*
 * Runs the two-step e-mail password reset under Robolectric. The first screen loads a captcha and
 * keeps its id in the private field validationCodeId. The test reads that id by reflection to
 * fetch the captcha text from the test cloud. Step two is built from the intent step one starts
 * and takes its code from the last "reset" message sent to the address. Signing in with the new
 * password then proves the reset reached the cloud.
 */
package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.base.UserManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Reset a forgotten password with the code the stand-in mails. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityJobTest {
    /**
     * The same polling as ChinaLoginJobTest.next: waits for a started screen and takes its intent
     * off the queue.
     */
    static Intent next(android.app.Activity a) {
        Intent[] next = new Intent[1];
        SignedIn.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void resetByMailedCodeThenSignInWithNewPassword() {
        String email = "j10-" + System.nanoTime() + "@example.com";
        SignedIn.register(email, SignedIn.PASSWORD);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // Waits until the captcha id is set; before that there is no picture to answer.
        SignedIn.until(() -> ReflectionHelpers.getField(reset, "validationCodeId") != null);
        UserRegisterActivityJobTest.type(reset, R.id.etEmail, email);
        UserRegisterActivityJobTest.type(reset, R.id.etCode,
                TestAntsApplication.cloud.captchaText(ReflectionHelpers.getField(reset, "validationCodeId")));
        reset.findViewById(R.id.btnReset).performClick();
        Intent step2 = next(reset);
        assertEquals(ResetPasswordActivity2.class.getName(), step2.getComponent().getClassName());

        ResetPasswordActivity2 reset2 = Robolectric.buildActivity(ResetPasswordActivity2.class, step2).setup().get();
        UserRegisterActivityJobTest.type(reset2, R.id.etEmailCode, TestAntsApplication.cloud.lastMessage(email, "reset"));
        UserRegisterActivityJobTest.type(reset2, R.id.etNewPassword1, "NewPassw0rd!");
        UserRegisterActivityJobTest.type(reset2, R.id.etNewPassword2, "NewPassw0rd!");
        reset2.findViewById(R.id.btnReset).performClick();
        // The result screen is started only after the reset has been submitted; the test waits for
        // it with next().
        assertEquals(ShowResultActivity.class.getName(), next(reset2).getComponent().getClassName());
        SignedIn.as(email, "NewPassw0rd!");
        // The signed-in user's e-mail must match, showing the new password belongs to this
        // account.
        assertEquals(email, UserManager.getInstance().getUserInfo().getEmail());
    }
}
