/*
 * Each test signs a user in through SignedIn, builds the screens of one account job with
 * Robolectric one after another, and drives them by clicks. Each screen is built from the intent
 * the previous one started. A result between two screens built apart is passed by hand with
 * receiveResult. The checks cover the screen, the local UserManager state and the cloud's answer
 * through UserApi, so one change is seen in all three places. Steps that wait on network work go
 * on only after SignedIn.until returns on a condition.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.dorvania.yicamera.ApiCall;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.base.util.PreferenceManager;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.view.LabelLayout;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The account screens: name, bound e-mail, delete account, log out, transfer code. */
@RunWith(RobolectricTestRunner.class)
public class AccountEditJobsTest {

    /**
     * Finds the EdittextLayout by id and fills its inner edit text; the cast fails for a view of
     * any other type, which is why the transfer code field further down is set directly.
     */
    private static void type(Activity a, int id, String text) {
        ((EdittextLayout) a.findViewById(id)).getEdittext().setText(text);
    }

    /**
     * Logs in with the shared test password and no token or secret, and returns the JSON answer;
     * only its code is read, to see how the server now treats an address.
     */
    private static JSONObject loginAnswer(String account) {
        return ApiCall.of(cb -> new UserApi(null, null).login(account, SignedIn.PASSWORD, cb));
    }

    @Test
    public void theNameChangedOnItsScreenIsSavedAndShownOnTheProfile() throws Exception {
        UserInfo user = SignedIn.user();
        // Setup runs main up to resumed; the My tab is clicked, and the user row is tapped only
        // after it exists.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.rbMyTab).performClick();
        SignedIn.until(() -> main.get().findViewById(R.id.llUserInfo) != null);
        Intent toDetail = Screens.tapRow(main.get(), R.id.llUserInfo, UserDetailActivity.class);
        // Main is paused and stopped as if covered by the detail screen, so the later restart
        // takes it along the path of a return to it.
        main.pause().stop();
        ActivityController<UserDetailActivity> detail = Robolectric.buildActivity(UserDetailActivity.class, toDetail).setup();
        detail.get().findViewById(R.id.llNickname).performClick();
        // The nickname row starts its screen for a result, so the intent comes from the for-result
        // queue, not the plain one.
        Intent toName = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
        assertEquals(UserNameChangeActivity.class.getName(), toName.getComponent().getClassName());

        UserNameChangeActivity name = Robolectric.buildActivity(UserNameChangeActivity.class, toName).setup().get();
        type(name, R.id.first_name_et, "Grace");
        type(name, R.id.last_name_et, "Hopper");
        name.findViewById(R.id.btnSave).performClick();
        SignedIn.until(name::isFinishing);
        // Robolectric does not link screens built apart, so the name screen's result code and
        // intent are delivered to the detail screen by hand; without this the nickname row would
        // not see the change.
        shadowOf(detail.get()).receiveResult(toName, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());

        LabelLayout row = detail.get().findViewById(R.id.llNickname);
        assertEquals("Grace Hopper", ((TextView) row.getDescriptionView()).getText().toString());
        // The last name is read back from the server with the user's own token and secret, to show
        // the change left the device.
        JSONObject prop = ApiCall.of(cb -> new UserApi(user.loadToken(), user.getTokenSecret())
                .getUserProp(user.getUserName(), cb)).getJSONObject("data");
        assertEquals("Hopper", prop.getString("last_name"));
        // Restart, start and resume bring main back to the front, and its name label must then
        // show the full new name.
        main.restart().start().resume();
        assertEquals("Grace Hopper", ((TextView) main.get().findViewById(R.id.tvUserName)).getText().toString());
    }

    @Test
    public void theNewEmailIsBoundWithTheCodeMailedToIt() throws Exception {
        // the bound e-mail row is a China account's: the country picked as the login screen picks it
        PreferenceManager.getInstance().putString("LoginSelectedCountry", "CN");
        // The CN entry is set as RegionManager's current country as well as in the preference;
        // get() throws if the country list holds no CN entry.
        RegionManager.changeCountry(RegionManager.countries.stream().filter(c -> c.code.equals("CN")).findFirst().get());
        UserInfo user = SignedIn.user();
        // Built from the user name, so each signed-in user gets its own new address.
        String newEmail = "moved" + user.getUserName() + "@example.com";
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
        detail.findViewById(R.id.llEmailBind).performClick();
        Intent toChange = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserEmailBindChangeActivity.class.getName(), toChange.getComponent().getClassName());
        // Empties the detail screen's queue of started screens once this one has been checked.
        shadowOf(detail).clearNextStartedActivities();
        ActivityController<UserEmailBindChangeActivity> change =
                Robolectric.buildActivity(UserEmailBindChangeActivity.class, toChange).setup();
        type(change.get(), R.id.etNewEmail, newEmail);
        type(change.get(), com.syvolin.babycam.R.id.etPassword, SignedIn.PASSWORD);
        change.get().findViewById(R.id.btnSave).performClick();
        // Save talks to the server first, and the code screen is started for a result only after
        // that, so the intent is taken only once it is there.
        SignedIn.until(() -> shadowOf(change.get()).peekNextStartedActivityForResult() != null);
        Intent toCode = shadowOf(change.get()).getNextStartedActivityForResult().intent;

        UserEmailBindIdentifyCodeActivity code = Robolectric.buildActivity(UserEmailBindIdentifyCodeActivity.class, toCode)
                .setup().get();
        // The code is the last message the test cloud sent to the new address under the
        // email-change kind.
        type(code, R.id.etEmailCode, TestAntsApplication.cloud.lastMessage(newEmail, "email-change"));
        code.findViewById(R.id.btnSave).performClick();
        SignedIn.until(code::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        assertEquals(newEmail, UserManager.getInstance().getUserInfo().getEmail());
        // The new address must now log in with the unchanged password, answering code 20000.
        assertEquals(20000, loginAnswer(newEmail).optInt("code"));
    }

    @Test
    public void deletingTheAccountGoesThroughWarningFeedbackAndPassword() {
        UserInfo user = SignedIn.user();
        // Read before deletion, because the local user info is emptied afterwards and the old
        // address is still needed for the login check.
        String email = user.getEmail();
        Activity current = Robolectric.buildActivity(UserCurrentAccountActivity.class).setup().get();
        current.findViewById(R.id.btnAccountDelete).performClick();
        // Each step checks only the class of the next started screen and then builds that screen
        // fresh, with no intent.
        assertEquals(UserAccountDeleteWarningActivity.class.getName(), Screens.next(current));
        Activity warning = Robolectric.buildActivity(UserAccountDeleteWarningActivity.class).setup().get();
        warning.findViewById(R.id.btnNext).performClick();
        assertEquals(UserAccountDeleteFeedbackActivity.class.getName(), Screens.next(warning));
        Activity feedback = Robolectric.buildActivity(UserAccountDeleteFeedbackActivity.class).setup().get();
        // The third reason row is picked before Next.
        feedback.findViewById(R.id.llDeleteReason3).performClick();
        feedback.findViewById(R.id.btnNext).performClick();
        assertEquals(UserAccountDeletePasswordActivity.class.getName(), Screens.next(feedback));

        UserAccountDeletePasswordActivity password =
                Robolectric.buildActivity(UserAccountDeletePasswordActivity.class).setup().get();
        type(password, com.syvolin.babycam.R.id.etPassword, SignedIn.PASSWORD);
        password.findViewById(R.id.btnDelete).performClick();
        // Delete asks for confirmation; the dialog's right button confirms it.
        Screens.tapInDialog(password, com.syvolin.base.R.id.btnAntsDialogRight);
        SignedIn.until(password::isFinishing);

        assertEquals(LoginAreaSelectActivity.class.getName(), Screens.next(password));
        assertTrue(UserManager.getInstance().getUserInfo().getUserName().isEmpty());
        // A login with the deleted address must answer code 20253 rather than succeed.
        assertEquals(20253, loginAnswer(email).optInt("code"));
    }

    @Test
    public void loggingOutClearsTheUserAndOpensTheLoginScreen() {
        SignedIn.user();
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        settings.findViewById(R.id.btnLogout).performClick();
        Screens.tapInDialog(settings, com.syvolin.base.R.id.btnAntsDialogRight);

        assertEquals(LoginPlatformInternationalActivity.class.getName(), Screens.next(settings));
        assertTrue(settings.isFinishing());
        // The token is empty after logout, not null, since isEmpty is called on it.
        assertTrue(UserManager.getInstance().getUserInfo().loadToken().isEmpty());
    }

    @Test
    public void aTransferCodeSignsInItsAccountAndIsRedeemed() {
        // nanoTime makes the address new on each run, so registering it does not clash with an
        // earlier run.
        String target = "target" + System.nanoTime() + "@example.com";
        SignedIn.register(target, SignedIn.PASSWORD);
        // The code is issued for the target account before SignedIn.user() sets up the signed-in
        // user, and that user's transfer screen redeems it.
        String code = TestAntsApplication.cloud.issueTransferCode(target);
        SignedIn.user();
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        ((android.widget.EditText) transfer.findViewById(R.id.etCode)).setText(code);
        // etCode is a plain EditText rather than an EdittextLayout, so type() cannot be used for
        // it.
        transfer.findViewById(R.id.tvSubmit).performClick();
        // The first wait holds until the cloud marks the code redeemed; the second holds until a
        // TransferDialog fragment is attached, which happens after that answer.
        SignedIn.until(() -> TestAntsApplication.cloud.transferCodeRedeemed(code));
        SignedIn.until(() -> transfer.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof TransferDialog));

        // The local user info now carries the target's e-mail.
        assertEquals(target, UserManager.getInstance().getUserInfo().getEmail());
        TransferDialog dialog = (TransferDialog) transfer.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TransferDialog).findFirst().get();
        assertEquals("The transfer succeeded. You are now signed in with the new account",
                ((TextView) dialog.requireView().findViewById(com.syvolin.babycam.R.id.tvTip)).getText().toString());
        // Tapping the dialog's bind button closes the transfer screen.
        Screens.tapInDialog(transfer, R.id.tvBind);
        assertTrue(transfer.isFinishing());
    }
}
