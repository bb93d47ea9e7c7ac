/*
 * Two alarm sub-screens are driven through their intents. The sensitivity screen maps levels 0, 1
 * and 2 onto a 0–100 bar in reverse: level 1 stands at 50 and level 0 at 100. A release snaps the
 * bar to one level and returns it only when it changed. The day chooser reads and writes repeat
 * days as a comma-separated, one-based list from Sunday, over seven rows.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.yilife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The rules the alarm sub-screens rest on: sensitivity stops and the custom repeat days. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlarmRulesTest {

    private static int releaseSensitivity(int startLevel, int progress) {
        Intent intent = new Intent().putExtra("AlarmSensitivityID", startLevel);
        CameraAlarmSensitivityActivity activity = Robolectric.buildActivity(CameraAlarmSensitivityActivity.class, intent).setup().get();
        SeekBar bar = activity.findViewById(R.id.senseSeekBar);
        bar.setProgress(progress);
        activity.onStopTrackingTouch(bar);
        activity.onBackPressed();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // With no OK result (the level did not change) the start level is returned, so every call
        // reads as the level after the release.
        return shadow.getResultCode() == Activity.RESULT_OK ? shadow.getResultIntent().getIntExtra("AlarmSensitivityID", -1) : startLevel;
    }

    @Test
    public void sensitivityBarSnapsToThreeLevelsInReverseOrder() {
        Intent intent = new Intent().putExtra("AlarmSensitivityID", 1);
        CameraAlarmSensitivityActivity activity = Robolectric.buildActivity(CameraAlarmSensitivityActivity.class, intent).setup().get();
        SeekBar bar = activity.findViewById(R.id.senseSeekBar);
        // Level 1 stands at the bar's middle.
        assertEquals(50, bar.getProgress());
        String[] names = activity.getResources().getStringArray(com.dorvania.yicamera.R.array.sense_name);
        // The explanation text is the sense_name entry at the current level's index.
        assertEquals(names[1], ((TextView) activity.findViewById(R.id.senseExplainText)).getText().toString());

        // 0..25 is level 2 (low), 26..74 level 1, 75..100 level 0 (high).
        assertEquals(2, releaseSensitivity(1, 25));
        // Starting from 0 makes the result for 26 a real change, so it is returned and not the
        // fallback.
        assertEquals(1, releaseSensitivity(0, 26));
        assertEquals(0, releaseSensitivity(1, 75));
    }

    @Test
    public void anUnknownSensitivityStartsAtTheHighestLevel() {
        Intent intent = new Intent().putExtra("AlarmSensitivityID", 7);
        CameraAlarmSensitivityActivity activity = Robolectric.buildActivity(CameraAlarmSensitivityActivity.class, intent).setup().get();
        // Level 7 is outside 0..2; the bar is reset to 100, level 0.
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.senseSeekBar)).getProgress());
        // The bar is left untouched, yet a result is still sent.
        activity.onBackPressed();
        // The reset level differs from the extra, so it is returned.
        assertEquals(0, Shadows.shadowOf(activity).getResultIntent().getIntExtra("AlarmSensitivityID", -1));
    }

    @Test
    public void customDaysComeBackAscendingAsOneBasedNumbersFromSunday() {
        // "2,6" marks Monday and Friday, one-based from Sunday.
        Intent intent = new Intent().putExtra("CustomizeAlertDateIndex", "2,6");
        CameraAlarmDateChooseActivity activity = Robolectric.buildActivity(CameraAlarmDateChooseActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.dateChooseListView);
        // Row p stands for day p+1, Sunday at row 0.
        assertEquals(7, list.getAdapter().getCount());
        // Saturday on, Monday off, Sunday on.
        list.performItemClick(null, 6, 6);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        activity.onBackPressed();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Monday off leaves Friday (6); adding Sunday (1) and Saturday (7) gives 1,6,7, sorted
        // ascending.
        assertEquals("1,6,7", shadow.getResultIntent().getStringExtra("CustomizeAlertDateIndex"));

        // No day left: an empty string (a one-time period).
        CameraAlarmDateChooseActivity none = Robolectric.buildActivity(CameraAlarmDateChooseActivity.class,
                new Intent().putExtra("CustomizeAlertDateIndex", "3")).setup().get();
        ((ListView) none.findViewById(R.id.dateChooseListView)).performItemClick(null, 2, 2);
        // "3" is Tuesday at row 2; the click above cleared it, leaving no day.
        none.onBackPressed();
        assertEquals("", Shadows.shadowOf(none).getResultIntent().getStringExtra("CustomizeAlertDateIndex"));
    }
}
