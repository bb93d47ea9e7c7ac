package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.CameraSettingFragmentJobTest;
import com.dorvania.yicamera.fragment.CruiseModeDialogFragment;
import com.dorvania.yicamera.fragment.CruiseModeDialogFragment2;
import com.dorvania.yicamera.view.TabLayout;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.cloud.newCloud.fragment.CloudVideoJobsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** Two positions saved from the pan/tilt control are listed in the preset tab, one is called (the camera
 * pans back to it) and one deleted, by a finger's touches on a phone-sized screen; switching cruise on in the cruise
 * settings (from the cruise row of the camera's settings, which the model's config enables) turns the camera's cruise
 * on, and its route and hours dialogs offer their choices (a chosen one reaches the camera). */
@RunWith(RobolectricTestRunner.class)
public class CruiseSettingJobTest {

    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    private static Object cruiseState(CameraDevice camera, String key) {
        return String.valueOf(((Map<?, ?>) camera.getDeviceInfo().get("pizInfo")).get(key));
    }

    /** The cruise row opens its dialog (tapped until it does: the rows open once the camera has confirmed cruise is
     * on); there the choice row shows its word and takes a size; it is tapped, then OK. */
    private static void choose(CruiseSettingActivity activity, int opener, Class<? extends DialogFragment> dialog,
            int row, int word) {
        SignedIn.until(() -> CloudVideoJobsTest.shown(activity.getSupportFragmentManager(), dialog) != null
                || !activity.findViewById(opener).performClick());
        View root = CloudVideoJobsTest.shown(activity.getSupportFragmentManager(), dialog).requireView();
        View choice = root.findViewById(row);
        SignedIn.until(() -> choice.isShown() && choice.getHeight() > 0 && choice.getWidth() > 0);
        assertEquals(activity.getString(word), ((TextView) ((ViewGroup) choice).getChildAt(0)).getText().toString());
        choice.performClick();
        root.findViewById(R.id.tv_ok).performClick();
    }

    private static int presets(CameraDevice camera) {
        int[] list = (int[]) camera.getDeviceInfo().get("presets");
        return list == null ? 0 : list.length;
    }

    private static void savePosition(PlayerActivity player, CameraDevice camera, int count) {
        View save = player.findViewById(R.id.addPresetImage);
        // A position is saved once the camera's frames show it standing still.
        AntsCamera app = CameraManagerProxy.getCamera(DeviceManager.getDeviceManager().getDeviceByUid(camera.getUid()).toP2PDevice());
        SignedIn.until(() -> save.isEnabled() && app.getLastAvFrame() != null && !app.getLastAvFrame().panState.isPanMoving());
        Screens.touch(save);
        SignedIn.until(() -> presets(camera) == count && save.isEnabled());
    }

    /** The live player of the camera, its guide put away. */
    private static PlayerActivity livePlayer(CameraDevice camera) {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("is_need_pin_code", true).putExtra("uid", camera.getUid())).setup().get();
        SignedIn.until(player.findViewById(R.id.btnSnapshot)::isEnabled);
        // The first live picture brings the player's guide over the screen; a touch puts it away.
        SignedIn.until(() -> player.findViewById(R.id.llCameraGuide) != null);
        Screens.touch(player.findViewById(R.id.llCameraGuide));
        return player;
    }

    /** The cruise screen opened from the camera settings (home's gear, then Camera settings), its switch turned on. */
    private static CruiseSettingActivity cruiseOn(CameraDevice camera) {
        CameraSettingActivity settings = CameraSettingFragmentJobTest.open(CameraSettingFragmentJobTest.settingsFromHome());
        settings.findViewById(R.id.llCameraSetting).performClick();
        CameraSettingBaseActivity base = Robolectric.buildActivity(CameraSettingBaseActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        Intent toCruise = Screens.tapRow(base, R.id.llCruiseSetting, CruiseSettingActivity.class);
        CruiseSettingActivity activity = Robolectric.buildActivity(CruiseSettingActivity.class, toCruise).setup().get();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
        View cruise = activity.findViewById(R.id.llCruiseSetting);
        SignedIn.until(cruise::isEnabled);
        cruise.performClick();
        SignedIn.until(() -> "1".equals(cruiseState(camera, "curiseState")));
        return activity;
    }

    /** A finger held on the pan/tilt pad's left edge until the camera has turned. */
    private static void panLeft(PlayerActivity player, CameraDevice camera) {
        int from = camera.getPanPosition();
        View pad = player.findViewById(R.id.mDirctionCtrlView);
        int[] at = new int[2];
        pad.getLocationInWindow(at);
        float x = at[0] + pad.getWidth() / 8f;
        float y = at[1] + pad.getHeight() / 2f;
        pad.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        SignedIn.until(() -> camera.getPanPosition() != from);
        pad.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** With preset-point cruise on, deleting two of three positions is called off; deleting one of them then leaves
     * the camera's cruise route as it was. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aCalledOffDeletionLeavesTheCruiseRoute() {
        CameraDevice camera = BoundCamera.bind("h30");
        PlayerActivity player = livePlayer(camera);
        savePosition(player, camera, 1);
        int first = camera.getPanPosition();
        panLeft(player, camera);
        savePosition(player, camera, 2);
        panLeft(player, camera);
        savePosition(player, camera, 3);

        CruiseSettingActivity activity = cruiseOn(camera);
        assertEquals("0", cruiseState(camera, "cruiseMode"));

        Screens.touch(((TabLayout) player.findViewById(R.id.tabLayout)).getTabButton(1));
        SignedIn.until(() -> player.findViewById(R.id.presetRecyclerView) != null);
        RecyclerView grid = player.findViewById(R.id.presetRecyclerView);
        SignedIn.until(() -> grid.getChildCount() == 3);
        Screens.touch(player.findViewById(R.id.imageEdit));
        Screens.touch(grid.getChildAt(1));
        Screens.touch(grid.getChildAt(2));
        Screens.touch(player.findViewById(R.id.imageDelete));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogClicks.shown(player).getView().findViewById(com.syvolin.base.R.id.btnAntsDialogLeft).performClick();
        Screens.touch(grid.getChildAt(1));
        Screens.touch(player.findViewById(R.id.imageDelete));
        DialogClicks.right(player);
        SignedIn.until(() -> presets(camera) == 2 && grid.getChildCount() == 2 && !player.findViewById(R.id.imageDelete).isShown());
        // Calling the first position goes to the camera after anything the deletion sent.
        Screens.touch(grid.getChildAt(0));
        SignedIn.until(() -> camera.getPanPosition() == first);
        assertEquals("0", cruiseState(camera, "cruiseMode"));
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void presetsAreListedCalledAndDeletedAndTheCruiseSwitchTurnsCruiseOn() {
        CameraDevice camera = BoundCamera.bind("h30");
        PlayerActivity player = livePlayer(camera);
        savePosition(player, camera, 1);
        int first = camera.getPanPosition();
        // A finger held on the pad's left edge pans the camera left (the pad shows its picture, so the user sees where).
        assertNotNull(player.findViewById(R.id.mDirctionCtrlView).getBackground());
        panLeft(player, camera);
        savePosition(player, camera, 2);

        Screens.touch(((TabLayout) player.findViewById(R.id.tabLayout)).getTabButton(1));
        SignedIn.until(() -> player.findViewById(R.id.presetRecyclerView) != null);
        RecyclerView grid = player.findViewById(R.id.presetRecyclerView);
        SignedIn.until(() -> grid.getChildCount() == 2);
        Screens.touch(grid.getChildAt(0));
        SignedIn.until(() -> camera.getPanPosition() == first);

        // Delete shows only in edit mode.
        assertFalse(player.findViewById(R.id.imageDelete).isShown());
        Screens.touch(player.findViewById(R.id.imageEdit));
        Screens.touch(grid.getChildAt(1));
        Screens.touch(player.findViewById(R.id.imageDelete));
        DialogClicks.right(player);
        SignedIn.until(() -> presets(camera) == 1);

        // Cruise is set from its row in the camera settings (home's gear, then Camera settings).
        CruiseSettingActivity activity = cruiseOn(camera);

        // The route dialog and the hours dialog offer their choices: full-view cruise, then custom hours (8 to 18).
        choose(activity, R.id.cruise_mode_ll, CruiseModeDialogFragment2.class, R.id.fullview_cruise_rl, R.string.cruise_setting_cruise_mode_full);
        SignedIn.until(() -> "1".equals(cruiseState(camera, "cruiseMode")));
        choose(activity, R.id.cruise_time_ll, CruiseModeDialogFragment.class, R.id.custom_time_cruise_rl, R.string.cloud_customTimePeriod);
        SignedIn.until(() -> "28800".equals(cruiseState(camera, "startTime")) && "64800".equals(cruiseState(camera, "endTime")));
    }
}
