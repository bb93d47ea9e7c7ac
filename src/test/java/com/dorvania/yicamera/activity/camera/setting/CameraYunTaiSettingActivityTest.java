/*
 * The pan/tilt duration screen is opened with a duration in seconds, which sets a 0–100 seek bar
 * on a 45-second scale. A release is imitated by setting the bar, calling the activity's own
 * stop-tracking callback and pressing back, which hands back the result. The tests check the
 * scaling both ways, the 3-second floor, and that an unchanged duration cancels without a result
 * intent.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.dorvania.yicamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The pan/tilt movement duration screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraYunTaiSettingActivityTest {

    private static ActivityController<CameraYunTaiSettingActivity> open(int duration) {
        // "result" carries the current duration in seconds; "position" is passed as 0.
        Intent intent = new Intent().putExtra("position", 0).putExtra("result", duration);
        return Robolectric.buildActivity(CameraYunTaiSettingActivity.class, intent).setup();
    }

    private static ShadowActivity release(CameraYunTaiSettingActivity activity, int progress) {
        SeekBar bar = activity.findViewById(R.id.frequencySeekBar);
        bar.setProgress(progress);
        ((SeekBar.OnSeekBarChangeListener) activity).onStopTrackingTouch(bar);
        // Back press is what delivers the result read through the returned shadow.
        activity.onBackPressed();
        return Shadows.shadowOf(activity);
    }

    @Test
    public void aNewDurationIsReturnedScaledFromTheBar() {
        CameraYunTaiSettingActivity activity = open(9).get();
        SeekBar bar = activity.findViewById(R.id.frequencySeekBar);
        // 9 of the 45-second scale stands at 20 of the bar.
        assertEquals(20, bar.getProgress());

        ShadowActivity shadow = release(activity, 60);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // 60 of 100 on a 45-second scale is 27 seconds.
        assertEquals(27, shadow.getResultIntent().getIntExtra("result", -1));
    }

    @Test
    public void theDurationNeverGoesBelowThreeSecondsAndAnUnchangedOneReturnsNothing() {
        ShadowActivity low = release(open(9).get(), 2);
        // 2 of the bar would be 0.9 seconds, so the floor of 3 is returned instead.
        assertEquals(3, low.getResultIntent().getIntExtra("result", -1));

        // 3 seconds stands at 6 of the bar; releasing anywhere at the bottom keeps 3: no result.
        ShadowActivity same = release(open(3).get(), 5);
        // An unchanged duration leaves the result cancelled, with no intent at all.
        assertEquals(Activity.RESULT_CANCELED, same.getResultCode());
        assertNull(same.getResultIntent());
    }
}
