/*
 * Drives the cloud people-counting flow under Robolectric. A signed-in user with a bound camera on
 * a paid plan opens the My cloud screen and taps the counting row. The counting screen's switch
 * opens a popup whose settings button starts the area guide. The guide's answer is fed back as an
 * activity result carrying the crop corners. The device record in DeviceManager is then read to
 * see that counting is on and the area was kept. settle() gives background work time to post its
 * results before each step that depends on them.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.newCloud.activity.CloudMyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My cloud's people-counting row opens the counting screen; turning counting on goes through the area screens
 * and saves the area on the camera. */
@RunWith(RobolectricTestRunner.class)
public class PeopleCountingJobTest {
    /**
     * Pumps the main looper 25 times with a 20 ms sleep before each pass, about half a second in
     * all. Work that finishes on other threads and posts back to the main thread therefore gets
     * run; a single idle() would run only what was already queued.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w393dp-h851dp")
    public void areaChosenOnTheGuideTurnsCountingOn() throws Exception {
        // The user, the camera "CAMPC1" with its model, and its paid plan are all set up before
        // the screen is built, so its first load already sees them.
        com.dorvania.yicamera.SignedIn.user();
        Cameras.bind("CAMPC1", "yunyi.camera.htwo1");
        Cameras.paidPlan("CAMPC1");
        CloudMyActivity my = Robolectric.buildActivity(CloudMyActivity.class, new Intent()
                .putExtra("uid", "CAMPC1").putExtra("model", "yunyi.camera.htwo1")).setup().get();
        View row = my.findViewById(R.id.myCloudPeopleStatistics);
        // Polls until the row is enabled and no loading message view is found, so the touch is not
        // lost on a row that is still loading.
        Cameras.await(150, () -> row.isEnabled() && my.findViewById(R.id.loadingMessage) == null);
        com.dorvania.yicamera.Screens.touch(row);
        // Robolectric only records the start; the counting screen is built by hand from that
        // recorded intent.
        Intent opened = shadowOf(my).getNextStartedActivity();
        assertEquals(CloudPeopleStatisticsActivity.class.getName(), opened.getComponent().getClassName());
        CloudPeopleStatisticsActivity a = Robolectric.buildActivity(CloudPeopleStatisticsActivity.class, opened).setup().get();
        settle();
        a.findViewById(R.id.llCloudPeopleStatisticsSwitchOpen).performClick();
        // The switch shows a popup window rather than starting a screen; its settings button is
        // what starts the guide.
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btnSetting).performClick();
        Intent guide = shadowOf(a).getNextStartedActivity();
        assertEquals(CloudPeopleStatisticsGuidePagerActivity.class.getName(), guide.getComponent().getClassName());
        // The extras give the area as top-left (10, 20) and bottom-right (70, 80). The last
        // assertion reads 70 back from rightBottomX, which shows the guide's bottom-right x
        // reached the saved record.
        shadowOf(a).receiveResult(guide, Activity.RESULT_OK, new Intent()
                .putExtra("alarm_region_crop_top_left_x", 10).putExtra("alarm_region_crop_top_left_y", 20)
                .putExtra("alarm_region_crop_bottom_right_x", 70).putExtra("alarm_region_crop_bottom_right_y", 80));
        settle();
        ServerDeviceInfo saved = Cameras.first(DeviceManager.getDeviceManager().getDeviceInfo("CAMPC1"));
        assertTrue(saved.peopleStatistics.enabled);
        assertEquals(70, saved.peopleStatistics.rightBottomX);
    }
}
