package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.activity.camera.PlayerActivityJobTest;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.view.DateTimePickerView;
import com.dorvania.yicamera.view.TabLayout;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.cloud.newCloud.fragment.CloudVideoJobsTest;
import com.tutk.IOTC.AVFrame;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.camera.CameraDevice;

/** A time-lapse set up on the player's time-lapse tab starts on the camera and shows running when opened again,
 * its time left counting down; past its end the tab is idle and a new one starts; stopped there, its video is listed
 * on the album's time-lapse tab that the tab's photos button opens. After the end and after the stop the live player
 * reconnects, and its picture plays on without the loading circle, its controls shown. */
@RunWith(RobolectricTestRunner.class)
public class TimelapsedSettingFragmentJobTest {

    static FragmentActivity open(String uid) {
        // The player hosts this tab; any of the app's activities can (the tab asks its host to be one).
        FragmentActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TimelapsedSettingFragment.newInstance(uid)).commitNow();
        return host;
    }

    /** Opens the duration row's wheel dialog, turns its wheels to positions and confirms. */
    static void pick(FragmentActivity host, int row, String tag, int... positions) {
        Screens.touch(host.findViewById(row));
        SignedIn.until(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null);
        View dialog = host.getSupportFragmentManager().findFragmentByTag(tag).getView();
        DateTimePickerView wheels = dialog.findViewById(R.id.datePickerView);
        for (int i = 0; i < positions.length; i++) {
            wheels.getWheelViews().get(i).setCurrentItem(positions[i]);
        }
        Screens.touch(wheels.getTvRight());
    }

    /** The number of the frame the player's camera delivered last (the next one, while a reconnect is under way). */
    private static int lastFrameNo(AntsCamera live) {
        AVFrame[] last = new AVFrame[1];
        SignedIn.until(() -> (last[0] = live.getLastAvFrame()) != null);
        return last[0].getFrmNo();
    }

    /** The player's new connection plays (its frames numbered afresh, below the old one's): within 3 s the loading
     * circle is gone and the controls show. */
    private static void playsAgain(PlayerActivity player, AntsCamera live, int oldFrames) {
        SignedIn.until(() -> live.getLastAvFrame() != null && live.getLastAvFrame().getFrmNo() < oldFrames);
        PlayerActivityJobTest.playsWithoutCircle(player);
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aTimelapseSetUpHereRunsOnTheCamera() {
        CameraDevice camera = BoundCamera.bind("30"); // y30, which records time-lapses (the album lists those only)
        FragmentActivity host = open(camera.getUid());
        pick(host, R.id.llTimelapsedShootDuration, "shootDurationDialog", 1, 0);
        pick(host, R.id.llTimelapsedVideoDuration, "timelapsedDurationDialog", 1);
        assertEquals("1h0min", ((TextView) host.findViewById(R.id.tvShootTimeSelect)).getText().toString());
        Screens.touch(host.findViewById(R.id.ivTimeLapsedEnable));
        // The camera starts only after the cloud took the job (/v5/cloud/memomotion).
        SignedIn.until(() -> !Integer.valueOf(0).equals(camera.getDeviceInfo().get("v1_lapse_left_time")));
        // The tab heard the camera's answer (a tab opened before that reads its last answer, no job, and doesn't poll).
        SignedIn.until(() -> host.findViewById(R.id.ivTimeLapsedEnable).isSelected());

        // Opened again on the live player's tab: the job's end and its stop there make the player reconnect.
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("is_need_pin_code", true).putExtra("uid", camera.getUid())).setup().get();
        SignedIn.until(() -> again.findViewById(R.id.llCameraGuide) != null); // the first live picture's guide
        Screens.touch(again.findViewById(R.id.llCameraGuide));
        Screens.touch(((TabLayout) again.findViewById(R.id.tabLayout)).getTabButton(5)); // its Time-lapse tab
        AntsCamera live = CameraManagerProxy.getCamera(DeviceManager.getDeviceManager().getDeviceByUid(camera.getUid()).toP2PDevice());
        TextView left = again.findViewById(R.id.tvTimelapsedRemindedTime);
        View enable = again.findViewById(R.id.ivTimeLapsedEnable);
        SignedIn.until(() -> enable.isSelected() && left.getText().toString().startsWith("01:00 ")); // shown in whole minutes
        long now = System.currentTimeMillis() / 1000;
        TestAntsApplication.cloud.moveTimelapseEnd(camera.getUid(), now + 1800);
        SignedIn.until(() -> left.getText().toString().startsWith("00:30 ")); // as half an hour on: less at a later poll
        int frames = lastFrameNo(live);
        TestAntsApplication.cloud.moveTimelapseEnd(camera.getUid(), now - 1);
        SignedIn.until(() -> !enable.isSelected() && !left.isShown());
        playsAgain(again, live, frames);
        Screens.touch(enable); // a second job
        SignedIn.until(() -> enable.isSelected());

        Screens.touch(enable);
        int stopped = lastFrameNo(live);
        DialogClicks.right(again); // stop now: the camera stops, then the cloud is told (the loading ends)
        SignedIn.until(() -> !again.isLoading());
        playsAgain(again, live, stopped);
        assertEquals(0, camera.getDeviceInfo().get("v1_lapse_left_time"));
        again.findViewById(R.id.btnTimelapsedPhotos).performClick();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        TimelapsedFragment tab = CloudVideoJobsTest.shown(album.getSupportFragmentManager(), TimelapsedFragment.class);
        SignedIn.until(() -> !tab.items.isEmpty());
        assertEquals(camera.getUid(), tab.items.get(0).devUid);
    }

    /** The IoT player's time-lapse wheels, open when their screen is recreated (as after the app was stopped in the
     * background), close: their wheels and answer are not kept, and the recreated wheels threw on the missing items.
     * They are shown here by themselves, as their tab needs a camera link this build doesn't make for it. */
    @Test
    public void recreatedIotWheelsClose() {
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
        new com.syvolin.devicefunction.timelapse.iot.WheelPickerDialog().withWheelItems(Collections.singletonList(new String[]{"5", "10"}))
                .withInitialPositions(Collections.singletonList(1)).show(screen.get().getSupportFragmentManager(), "wheels");
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("wheels"));
    }
}
