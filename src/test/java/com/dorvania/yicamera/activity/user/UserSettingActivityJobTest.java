/*
 * One test walks three rows of the settings screen in turn. The e-mail row goes through the
 * server. The decode row goes through preferences. The traffic row opens its own screen.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.base.UserManager;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.view.zjSwitch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app settings screen stores its switches and changes the e-mail flag on the server. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingActivityJobTest {
    @Test
    public void switchesAreStoredAndTheEmailFlagFollowsTheServer() {
        SignedIn.user();
        // Set to 0 locally before the screen is built, so the switch opens off.
        UserManager.getInstance().getUserInfo().setReceiveEmail("0");
        UserSettingActivity screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        zjSwitch email = (zjSwitch) ((LabelLayout) screen.findViewById(R.id.llReceiveEmail)).getIndicatorView();
        assertFalse(email.isChecked());

        screen.findViewById(R.id.llReceiveEmail).performClick();
        // The switch turns on only after the server call, so the local flag is checked once it
        // does.
        SignedIn.until(email::isChecked);
        assertTrue(UserManager.getInstance().getUserInfo().isReceiveEmail());

        boolean hard = PreferenceManager.getInstance().getBoolean("isHardDecode", false);
        screen.findViewById(R.id.llDecode).performClick();
        // The second read defaults to the old value, so it passes only if the click wrote the
        // flipped value; with no key stored, hard starts false and true is expected.
        assertEquals(!hard, PreferenceManager.getInstance().getBoolean("isHardDecode", hard));

        screen.findViewById(R.id.llTrafficStatistics).performClick();
        assertEquals(TrafficStatisticsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
