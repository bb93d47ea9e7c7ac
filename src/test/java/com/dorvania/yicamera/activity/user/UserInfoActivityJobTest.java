/*
 * One test signs in, fills both name fields, picks the birth date in the picker popup with its
 * confirm button, and submits. After the screen finishes, it reads the profile back from the
 * server with the user's token and secret. Submit stays disabled until a birth date is chosen. The
 * fields read back show what the screen sent and how it trimmed it.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;
import com.dorvania.yicamera.ApiCall;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.view.EdittextLayout;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The personal profile (first/last name, birth date) is saved to the account, then home opens. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityJobTest {

    @Test
    public void theProfileIsSavedAndHomeOpens() throws Exception {
        UserInfo user = SignedIn.user();
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        ((EdittextLayout) activity.findViewById(R.id.user_first_name_et)).getEdittext().setText(" Ada ");
        ((EdittextLayout) activity.findViewById(R.id.user_last_name_et)).getEdittext().setText("Lovelace");
        // With both names filled but no date picked, submit is still disabled.
        assertFalse(activity.findViewById(R.id.submit_btn).isEnabled());

        activity.findViewById(R.id.user_birth_ll).performClick();
        // The birth row opens a PopupWindow, and confirm takes the date the picker shows.
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        picker.getContentView().findViewById(R.id.confirm_tv).performClick();
        activity.findViewById(R.id.submit_btn).performClick();
        SignedIn.until(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        JSONObject ext = ApiCall.of(cb -> new UserApi(user.loadToken(), user.getTokenSecret())
                .getExtInfo(user.getUserName(), cb)).getJSONObject("data");
        // The spaces around " Ada " are not kept on the server.
        assertEquals("Ada", ext.getString("first_name"));
        assertEquals("Lovelace", ext.getString("last_name"));
        // The server's birthday equals the one now held locally and is eight characters long.
        assertEquals(user.getBirthday(), ext.getString("birthday"));
        assertEquals(8, ext.getString("birthday").length());
    }
}
