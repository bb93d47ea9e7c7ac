/*
 * Signs a fresh account in, opens the region list, taps its second row and confirms the dialog,
 * then checks that the default server became EU and is marked chosen by hand, that the user is
 * signed out, and that the international login screen starts clearing the task while the region
 * screen finishes.
 */
package com.dorvania.yicamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.base.util.PreferenceManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing another region after login signs out and opens the login screen for that server. */
@RunWith(RobolectricTestRunner.class)
public class RegionSelectCountryJobTest {
    /**
     * RegionManager's server and init flag are static and outlive the test, so they are read when
     * the test object is built and put back after it.
     */
    private final String server = RegionManager.defaultServer;
    private final boolean initialized = RegionManager.isInitialized;

    @After
    public void restore() {
        RegionManager.defaultServer = server;
        RegionManager.isInitialized = initialized;
    }

    @Test
    public void europeSignsOutAndOpensTheLogin() {
        SignedIn.user();
        RegionSelectCountry screen = Robolectric.buildActivity(RegionSelectCountry.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand on a 1080 by 1920 area so the RecyclerView
        // makes its row views; without it getChildAt gives null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Row 1 is the second row; the asserts below show it is Europe.
        list.getChildAt(1).performClick();
        DialogClicks.right(screen);

        assertEquals("EU", RegionManager.defaultServer);
        assertTrue(RegionManager.isInitialized);
        assertTrue(PreferenceManager.getInstance().getBoolean("ManualChangeServer", false));
        assertFalse(UserManager.getInstance().getUserInfo().isLoggedIn());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginPlatformInternationalActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK is tested by bit, since other flags may be set beside it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }
}
