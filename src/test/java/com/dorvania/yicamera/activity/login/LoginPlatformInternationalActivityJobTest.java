/*
 * Drives the international sign-in screen under Robolectric against the test application's cloud.
 * region(), agree() and waitForNext() are also imported by the China tests. The e-mail tests
 * register an account first, then fill the fields directly. The Facebook test builds the SDK's
 * result intent itself and delivers it as the activity result. The Xiaomi test presets the answer
 * XiaomiOAuthorize gives, so neither third-party screen runs.
 */
package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.gson.LocaleInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.view.EdittextLayout;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.xiaomi.account.openauth.XiaomiOAuthorize;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The international sign-in screen: e-mail + password, Facebook (through the Facebook SDK), Xiaomi. */
@RunWith(RobolectricTestRunner.class)
public class LoginPlatformInternationalActivityJobTest {
    /**
     * Scans the whole country list and changes to each entry whose code matches; an unknown code
     * leaves the country unchanged.
     */
    static void region(String code) {
        for (LocaleInfo c : RegionManager.countries) {
            if (c.code.equals(code)) RegionManager.changeCountry(c);
        }
    }

    /**
     * Polls until the activity has started another screen, then returns that screen's class name,
     * taking the intent off the queue.
     */
    static String waitForNext(FragmentActivity a) {
        Intent[] next = new Intent[1];
        SignedIn.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /** Taps "agree" in the agreement dialog that a third-party button opens. */
    static void agree(FragmentActivity a) {
        // Idling first lets a dialog that was shown through a post get attached. Each
        // DialogFragment found then has its right button clicked; with none present, nothing
        // happens.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).getDialog().findViewById(com.syvolin.base.R.id.btnAntsDialogRight).performClick();
            }
        }
    }

    @Test
    public void emailSignInGoesHome() {
        signInGoesHome("j4-" + System.nanoTime() + "@example.com");
    }

    /** An address whose top-level domain has more than four letters signs in as well. */
    @Test
    public void emailWithALongTopLevelDomainSignsIn() {
        signInGoesHome("j4l-" + System.nanoTime() + "@example.photography");
    }

    /**
     * Shared by both e-mail tests: register, fill both fields, tick the agreement, sign in, then
     * expect home and a signed-in user.
     */
    static void signInGoesHome(String email) {
        SignedIn.register(email, SignedIn.PASSWORD);
        LoginPlatformInternationalActivity login = Robolectric.buildActivity(LoginPlatformInternationalActivity.class).setup().get();
        ((EdittextLayout) login.findViewById(R.id.etEmail)).getEdittext().setText(email);
        ((EdittextLayout) login.findViewById(com.syvolin.babycam.R.id.etPassword)).getEdittext().setText(SignedIn.PASSWORD);
        // the agreement's tick, below the fold at 320x470
        Screens.scrollToAndTouch(((ViewGroup) login.findViewById(R.id.llUserAgreement)).getChildAt(0));
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals(MainActivity.class.getName(), waitForNext(login));
        assertTrue(UserManager.getInstance().getUserInfo().isLoggedIn());
    }

    @Test
    public void wrongPasswordIsShownAndStays() {
        String email = "j4w-" + System.nanoTime() + "@example.com";
        SignedIn.register(email, SignedIn.PASSWORD);
        LoginPlatformInternationalActivity login = Robolectric.buildActivity(LoginPlatformInternationalActivity.class).setup().get();
        EdittextLayout password = login.findViewById(com.syvolin.babycam.R.id.etPassword);
        ((EdittextLayout) login.findViewById(R.id.etEmail)).getEdittext().setText(email);
        password.getEdittext().setText("Wr0ngPassword!");
        // Here the agreement row itself is clicked rather than its first child.
        login.findViewById(R.id.llUserAgreement).performClick();
        login.findViewById(R.id.btnSignIn).performClick();
        // Reads EdittextLayout's private errorText view by reflection, then waits until it shows
        // the wrong-password message.
        android.widget.TextView error = org.robolectric.util.ReflectionHelpers.getField(password, "errorText");
        SignedIn.until(() -> login.getString(R.string.account_err_password).contentEquals(error.getText()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(UserManager.getInstance().getUserInfo().isLoggedIn());
    }

    /**
     * The Facebook button, after the agreement, hands over to the Facebook SDK's login screen; the SDK's answer (the
     * token of a Facebook user) comes back through the activity result, and the app signs in at the cloud as that user.
     */
    @Test
    public void facebookSignInGoesHome() throws Exception {
        String id = "fb-" + System.nanoTime();
        // The cloud registers a Facebook user with this id, name and address, and returns a token
        // it will accept for that user.
        String token = TestAntsApplication.cloud.facebookSignIn(id, "Fb User", id + "@example.com");
        LoginPlatformInternationalActivity login = Robolectric.buildActivity(LoginPlatformInternationalActivity.class).setup().get();
        ((ViewGroup) login.findViewById(R.id.rlLoginMethod)).getChildAt(0).performClick();
        agree(login);
        Intent sdk = shadowOf(login).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), sdk.getComponent().getClassName());

        // The request given to the SDK's screen is read from its intent, because the result has to
        // be built for that same request.
        Parcelable request = sdk.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token carries the email and public_profile permissions and the WEB_VIEW source, with
        // the cloud's token and the Facebook user's id.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), id, Arrays.asList("email", "public_profile"),
                null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        // LoginClient.Result.createTokenResult is reached by reflection and wraps the request and
        // token into the parcel the SDK returns.
        Parcelable result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
                ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, accessToken));
        // The result is delivered under the SDK's result extra key, as its own login screen would
        // deliver it.
        shadowOf(login).receiveResult(sdk, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        assertEquals(MainActivity.class.getName(), waitForNext(login));
        assertEquals("9", UserManager.getInstance().getUserInfo().getUserType());
        assertEquals("Fb User", UserManager.getInstance().getUserInfo().getNickname());
    }

    @Test
    public void xiaomiSignInGoesHome() {
        // Switches the region to "TW" before the screen is built; on that layout the Xiaomi button
        // is the first child of rlLoginMethod's first child.
        region("TW");
        // Presets the id and name XiaomiOAuthorize answers with; nanoTime keeps the id unique.
        XiaomiOAuthorize.setSignInAnswer("mi-" + System.nanoTime(), "Mi User", "");
        LoginPlatformInternationalActivity login = Robolectric.buildActivity(LoginPlatformInternationalActivity.class).setup().get();
        View xiaomi = ((ViewGroup) ((ViewGroup) login.findViewById(R.id.rlLoginMethod)).getChildAt(0)).getChildAt(0);
        xiaomi.performClick();
        agree(login);
        assertEquals(MainActivity.class.getName(), waitForNext(login));
        assertEquals("1", UserManager.getInstance().getUserInfo().getUserType());
    }
}
