/*
 * Runs the China-region account screens under Robolectric against the test application's cloud,
 * which hands out captcha texts and records the messages it sends, so a test can read the codes a
 * user would receive. Every test starts in region "CN" through the @Before method. Each screen is
 * built from the intent the previous screen recorded. next() and newCaptcha() poll with
 * SignedIn.until because their answers arrive later. turn() and the inline rotation rebuild a
 * screen through its ActivityController, and the test must take the new instance from the
 * controller afterwards.
 */
package com.dorvania.yicamera.activity.login;

import static com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivityJobTest.agree;
import static com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivityJobTest.region;
import static com.dorvania.yicamera.activity.login.UserRegisterActivityJobTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.StateSet;
import androidx.recyclerview.widget.RecyclerView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.user.UserPasswordChangeActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.fragment.DeviceListJobsTest;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.cloud.Cameras;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The China region's account screens: sign in with the phone sideways (weak password changed), mobile sign-up
 * with the phone sideways (then home's signed requests answered; the picture check open when the phone turns back
 * closes, and the send-code button opens it again), reset. */
@RunWith(RobolectricTestRunner.class)
public class ChinaLoginJobTest {
    /**
     * The new password used in the change, sign-up and reset flows; it mixes upper case, lower
     * case, a digit and a symbol.
     */
    static final String STRONG = "NewPassw0rd!";
    /**
     * A state set holding only state_selected; StateSet.stateSetMatches against a drawable's state
     * tells whether that drawable is drawn as selected.
     */
    static final int[] SELECTED = {android.R.attr.state_selected};

    @Before
    public void china() {
        // region() changes the country only if a listed country has the code "CN"; otherwise the
        // country is left as it was.
        region("CN");
    }

    /**
     * Waits until the activity has started another screen and returns that intent.
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call yields the
     * following start.
     */
    static Intent next(Activity a) {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda hand the intent out, since a lambda cannot assign a
        // local variable.
        SignedIn.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A new captcha picture (the id-less kind) loaded after the given one: what the user reads off it. */
    static String newCaptcha(String before) {
        // Polls the cloud for the latest id-less captcha until its text is non-null and differs
        // from before. Callers read before ahead of the action that loads a picture, so a stale
        // text is never returned. A null before accepts the first text that appears.
        String[] now = new String[1];
        SignedIn.until(() -> (now[0] = TestAntsApplication.cloud.captchaText(null)) != null && !now[0].equals(before));
        return now[0];
    }

    /** The phone turned sideways, as Android delivers it: the screen (no configChanges) is rebuilt in landscape and
     * shown (Robolectric's rebuild leaves the new window unshown until visible()). */
    static <T extends Activity> T turn(ActivityController<T> screen) {
        // Swaps the portrait w393dp-h851dp that the tests are configured with for its landscape
        // counterpart.
        RuntimeEnvironment.setQualifiers("w851dp-h393dp-land");
        // The configuration is copied from the application's resources after setQualifiers, so it
        // carries the landscape values into the change.
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration())).visible();
        // Runs layout and anything posted during recreation before the caller looks up views.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the recreated instance; the instance from before the change has been destroyed.
        return screen.get();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void weakPasswordSignInLeadsToPasswordChange() {
        // nanoTime keeps the address unique, so registering never meets an account from an earlier
        // run.
        String email = "j7-" + System.nanoTime() + "@example.com";
        // This password passes sign-in but is flagged as weak, which is what leads to the change
        // screen.
        String weak = "Xabc123456!";
        SignedIn.register(email, weak);
        LoginPlatformActivity login = turn(Robolectric.buildActivity(LoginPlatformActivity.class).setup());
        Screens.scrollToAndTouch(login.findViewById(R.id.btnXiaomiLogin)); // only a statistic; it can be reached
        type(login, R.id.etMobile, email);
        type(login, com.syvolin.babycam.R.id.etPassword, weak);
        Screens.scrollToAndTouch(login.findViewById(R.id.btnSignin));
        // Sign-in is awaited before agree() taps the dialog's right button; the screen started
        // after that must be the password change.
        SignedIn.until(() -> UserManager.getInstance().getUserInfo().isLoggedIn());
        agree(login);
        Intent change = next(login);
        assertEquals(UserPasswordChangeActivity.class.getName(), change.getComponent().getClassName());
        // The weak-password flag is stored under this preference key, spelled as it stands.
        assertTrue(PreferenceManager.getInstance().getBoolean("USER_IS_WEEK_PASSWORD"));

        UserPasswordChangeActivity changer = Robolectric.buildActivity(UserPasswordChangeActivity.class, change).setup().get();
        type(changer, R.id.etOldPassword, weak);
        type(changer, R.id.etNewPassword1, STRONG);
        type(changer, R.id.etNewPassword2, STRONG);
        changer.findViewById(R.id.btnSave).performClick();
        assertEquals(ShowResultActivity.class.getName(), next(changer).getComponent().getClassName());
        // Signing in with STRONG shows the change reached the cloud.
        SignedIn.as(email, STRONG);
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void mobileSignUpWithSmsCodeSignsInAndGoesHome() throws Exception {
        // Builds an 11-digit number from "139" plus the last eight decimal digits of nanoTime,
        // zero-padded; for example, 1234567890123 % 100000000 = 67890123 gives 13967890123.
        String mobile = "139" + String.format("%08d", System.nanoTime() % 100000000);
        LoginPlatformActivity login = turn(Robolectric.buildActivity(LoginPlatformActivity.class).setup());
        Screens.scrollToAndTouch(login.findViewById(R.id.tvSignup));
        // The sign-up screen is started for a result. Its intent is kept so the result can be
        // handed back to login later. The queue is then cleared so that next(login) cannot return
        // this intent.
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).clearNextStartedActivities();
        ActivityController<UserRegisterYiActivity> screen = Robolectric.buildActivity(UserRegisterYiActivity.class, toRegister).setup();
        type(screen.get(), R.id.etPhoneNum, mobile);
        // The phone turns with the picture check open: the screen is made anew, and the check, which held the old
        // screen's answer, has closed; the send-code button opens it again.
        Screens.scrollToAndTouch(screen.get().findViewById(R.id.tvSendVerifyCode));
        // "+port" adds portrait on top of the current qualifiers, undoing the landscape that
        // turn() set.
        RuntimeEnvironment.setQualifiers("+port");
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration())).visible();
        shadowOf(Looper.getMainLooper()).idle();
        UserRegisterYiActivity register = screen.get();
        // After recreation, no picture-check dialog is found under its tag.
        assertNull(register.getSupportFragmentManager().findFragmentByTag("VerificationDialogFragment"));
        // The number is typed into the new instance before the code is requested again.
        type(register, R.id.etPhoneNum, mobile);
        // The text is read before the touch, so newCaptcha waits for the picture this touch loads.
        String before = TestAntsApplication.cloud.captchaText(null);
        Screens.scrollToAndTouch(register.findViewById(R.id.tvSendVerifyCode));
        String captcha = newCaptcha(before);
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                register.getSupportFragmentManager().findFragmentByTag("VerificationDialogFragment");
        ((android.widget.EditText) dialog.getDialog().findViewById(R.id.tvVerifyCodeInput)).setText(captcha);
        dialog.getDialog().findViewById(R.id.btnOk).performClick();
        // The SMS code is sent only after the picture check's answer is accepted; the test waits
        // for the cloud to record it.
        SignedIn.until(() -> TestAntsApplication.cloud.lastMessage(mobile, "sms") != null);

        type(register, R.id.etSmsCode, TestAntsApplication.cloud.lastMessage(mobile, "sms"));
        type(register, com.syvolin.babycam.R.id.etPassword, STRONG);
        type(register, R.id.etConfirmPassword, STRONG);
        // the agreement's tick shows it unticked and Sign up stays off until a finger ticks it
        android.widget.TextView agreement = register.findViewById(R.id.tvAgreement);
        // Index 0 of the relative compound drawables is the start drawable, which is the
        // agreement's tick.
        assertFalse(StateSet.stateSetMatches(SELECTED, agreement.getCompoundDrawablesRelative()[0].getState()));
        assertFalse(register.findViewById(R.id.btnSignup).isEnabled());
        Screens.scrollToAndTouch(agreement);
        assertTrue(StateSet.stateSetMatches(SELECTED, agreement.getCompoundDrawablesRelative()[0].getState()));
        assertTrue(register.findViewById(R.id.btnSignup).isEnabled());
        Screens.scrollToAndTouch(register.findViewById(R.id.btnSignup));
        // The finished screen's result code and intent are handed to login by hand, because
        // Robolectric does not pass results between separately built activities.
        SignedIn.until(register::isFinishing);
        assertEquals(mobile, UserManager.getInstance().getUserInfo().getMobile());
        shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        // This returns the home intent because the sign-up intent was cleared from the queue
        // earlier.
        Intent home = next(login);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // a camera with a cloud plan: home's signed cloud requests, answered, mark its cloud icon
        Cameras.bind("TNPCHNA-090909-ABCDE", "yunyi.camera.v1");
        Cameras.paidPlan("TNPCHNA-090909-ABCDE");
        RecyclerView list = Robolectric.buildActivity(MainActivity.class, home).setup().get().findViewById(R.id.rvDeviceList);
        // Each poll measures the list and lays it out at 1080×4000 px so holders exist for its
        // rows. DeviceListJobsTest.row gives a position, or a negative value while that row is
        // absent.
        SignedIn.until(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 4000);
            int row = DeviceListJobsTest.row(list, 4);
            return row >= 0 && list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ivCameraCloud).isSelected();
        });
    }

    /** How the tab looks: the colour its background shows in the tab's state. */
    static int look(Activity a, int tab) {
        // getCurrent() gives the drawable the background shows for the view's present state. That
        // drawable is cast to GradientDrawable, and its fill colour's default is returned.
        return ((android.graphics.drawable.GradientDrawable) a.findViewById(tab).getBackground().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void resetByEmailCodeThenSignIn() {
        // nanoTime keeps the address unique.
        String email = "j11-" + System.nanoTime() + "@example.com";
        SignedIn.register(email, SignedIn.PASSWORD);
        // Read before the screen is built, so newCaptcha waits for the picture this screen loads.
        String before = TestAntsApplication.cloud.captchaText(null);
        ResetPasswordSmsActivity reset = Robolectric.buildActivity(ResetPasswordSmsActivity.class).setup().get();
        assertEquals(reset.getString(R.string.account_login_enterAccount), ((EdittextLayout) reset.findViewById(R.id.etEmail)).getEdittext().getHint().toString());
        // the chosen tab looks chosen: a touch on E-mail swaps the two tabs' looks, one on Phone swaps them back
        int chosen = look(reset, R.id.resetPasswordPhone), other = look(reset, R.id.resetPasswordEmail);
        assertNotEquals(chosen, other);
        Screens.touch(reset.findViewById(R.id.resetPasswordEmail));
        assertEquals(chosen, look(reset, R.id.resetPasswordEmail));
        assertEquals(other, look(reset, R.id.resetPasswordPhone));
        Screens.touch(reset.findViewById(R.id.resetPasswordPhone));
        assertEquals(chosen, look(reset, R.id.resetPasswordPhone));
        assertEquals(other, look(reset, R.id.resetPasswordEmail));
        // E-mail is chosen for the reset because the account was registered by e-mail.
        Screens.touch(reset.findViewById(R.id.resetPasswordEmail));
        type(reset, R.id.etEmail, email);
        type(reset, R.id.etCode, newCaptcha(before));
        reset.findViewById(R.id.btnNext).performClick();
        Intent step2 = next(reset);
        assertEquals(ResetPasswordSmsActivity2.class.getName(), step2.getComponent().getClassName());

        ResetPasswordSmsActivity2 reset2 = Robolectric.buildActivity(ResetPasswordSmsActivity2.class, step2).setup().get();
        // The code is the last "reset" message the cloud sent to this address.
        type(reset2, R.id.etPhoneCode, TestAntsApplication.cloud.lastMessage(email, "reset"));
        type(reset2, R.id.etNewPassword1, STRONG);
        type(reset2, R.id.etNewPassword2, STRONG);
        reset2.findViewById(R.id.btnHandIn).performClick();
        SignedIn.until(reset2::isFinishing);
        SignedIn.as(email, STRONG);
    }
}
