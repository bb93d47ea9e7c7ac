package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.view.EdittextLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Register with e-mail, captcha and an activation mail, then sign in once activated. */
@RunWith(RobolectricTestRunner.class)
public class UserRegisterActivityJobTest {
    static void type(android.app.Activity a, int id, String text) {
        ((EdittextLayout) a.findViewById(id)).getEdittext().setText(text);
    }

    @Test
    public void registerSendsActivationMail() throws Exception {
        registerAndSignIn("j8-" + System.nanoTime() + "@example.com");
    }

    /** An address whose top-level domain has more than four letters is a valid one. */
    @Test
    public void anAddressWithALongTopLevelDomainRegisters() throws Exception {
        registerAndSignIn("j8l-" + System.nanoTime() + "@example.photography");
    }

    static void registerAndSignIn(String email) throws Exception {
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        // the captcha picture the screen loaded: what the user reads off it
        SignedIn.until(() -> ReflectionHelpers.getField(register, "validationCodeId") != null);
        String captcha = TestAntsApplication.cloud.captchaText(ReflectionHelpers.getField(register, "validationCodeId"));
        type(register, R.id.etEmail, email);
        type(register, com.syvolin.babycam.R.id.etPassword, SignedIn.PASSWORD);
        type(register, R.id.etConfirmPassword, SignedIn.PASSWORD);
        type(register, R.id.etCode, captcha);
        Screens.touch(((android.view.ViewGroup) register.findViewById(R.id.llUserAgreement)).getChildAt(0)); // its tick
        register.findViewById(R.id.btnSignup).performClick();

        Intent[] next = new Intent[1];
        SignedIn.until(() -> (next[0] = shadowOf(register).getNextStartedActivity()) != null);
        assertEquals(VerificationEmailActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(email, next[0].getStringExtra("USER_EMAIL"));
        assertNotNull(TestAntsApplication.cloud.lastMessage(email, "activation"));
        // the mail's link activates the account: its password now signs in
        SignedIn.activate(email);
        SignedIn.as(email, SignedIn.PASSWORD);
    }
}
