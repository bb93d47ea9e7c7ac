/*
 * Publishes a Remote Config value of 100 for uploadMIPushLog and opens home twice: the first start
 * sets the DEVICE_UPLOAD_MI_REGISTER_LOG flag and stores the fetch time in
 * QUERY_REMOTE_CONFIG_TIME, and a second start right after leaves the flag unset because the last
 * fetch is within the 2 h.
 */
package com.dorvania.yicamera.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syvolin.base.util.PreferenceManager;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen fetches Remote Config at most every 2 h and rolls the MiPush log sampling flag. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRemoteConfigJobTest {
    @After
    public void unpublish() {
        // Empties the published values after each test so a later test starts with none.
        FirebaseRemoteConfig.publish(Collections.emptyMap());
    }

    @Test
    public void fetchedPercentSetsTheSamplingFlagOnceIn2Hours() {
        FirebaseRemoteConfig.publish(Collections.singletonMap("uploadMIPushLog", "100"));
        long opened = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getInstance().getBoolean("DEVICE_UPLOAD_MI_REGISTER_LOG", false));
        long fetched = PreferenceManager.getInstance().getLong("QUERY_REMOTE_CONFIG_TIME");
        // The stored fetch time must lie between this test's start and now.
        assertTrue(fetched >= opened && fetched <= System.currentTimeMillis());

        // The flag is cleared by hand so a second fetch would show by setting it again.
        PreferenceManager.getInstance().putBoolean("DEVICE_UPLOAD_MI_REGISTER_LOG", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getInstance().getBoolean("DEVICE_UPLOAD_MI_REGISTER_LOG", false));
    }
}
