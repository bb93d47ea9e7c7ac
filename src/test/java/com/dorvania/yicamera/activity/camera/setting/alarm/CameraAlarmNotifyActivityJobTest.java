/*
 * Drives the alarm settings screen against bound test cameras and checks what each change leaves
 * in the camera's settings, its device info and the cloud. Robolectric only records the intent a
 * row click starts, so each sub-screen is built from that intent, driven, and its result fed back
 * to the opener with receiveResult. The first test writes sensitivity, frequency, schedule and
 * region, then builds a second notify screen to see them read back. The other two tests cover a
 * doorbell's PIR area and a camera without a region.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.fragment.AlarmFrequencyFragment;
import com.dorvania.yicamera.view.DetectAreaView;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.cropwindow.edge.Edge;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.camera.CameraDevice;

/** The motion alarm's sensitivity and region go to the camera, its frequency and custom schedule to the cloud; all
 * read back. A doorbell's PIR detection area goes to the camera too. */
@RunWith(RobolectricTestRunner.class)
public class CameraAlarmNotifyActivityJobTest {

    /**
     * Reads a row's description text; the row must be a LabelLayout whose description view is a
     * TextView, or the casts throw.
     */
    private static String text(Activity activity, int row) {
        return ((TextView) ((LabelLayout) activity.findViewById(row)).getDescriptionView()).getText().toString();
    }

    /** Opens the sub-screen the row starts, lets act release its bar, and hands its result back. */
    private static <T extends Activity> void change(Activity notify, int row, Class<T> type,
            java.util.function.Consumer<T> act) {
        // The click launches nothing; it only records the started intent in the shadow, so the
        // target has to be built by hand.
        notify.findViewById(row).performClick();
        Intent next = shadowOf(notify).getNextStartedActivity();
        // Built from a copy of the recorded intent so the sub-screen gets its extras, while the
        // recorded one is kept to match the pending request in receiveResult.
        T screen = Robolectric.buildActivity(type, new Intent(next)).setup().get();
        act.accept(screen);
        // Back is pressed only after act, so the screen finishes with whatever result act's change
        // set.
        screen.onBackPressed();
        ShadowActivity done = shadowOf(screen);
        // Passes the code and data the sub-screen finished with to the opener's onActivityResult,
        // as the system would on return.
        shadowOf(notify).receiveResult(next, done.getResultCode(), done.getResultIntent());
    }

    /** One finger drag on the view, from (x, y) to (toX, toY). */
    private static void drag(View view, float x, float y, float toX, float toY) {
        // Four events 10 ms apart share down time 0; dragging from (100, 80) to (-50, -50) puts
        // the middle move at (25, 15).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Reads one field of the camera's motion_detect setting; going through Number accepts any
     * boxed numeric type.
     */
    private static int motion(CameraDevice camera, String key) {
        return ((Number) camera.getSetting("motion_detect", key)).intValue();
    }

    @Test
    public void sensitivityFrequencyAndScheduleAreKeptAndReadBack() throws Exception {
        CameraDevice camera = BoundCamera.bind("yunyi.camera.htwo1");
        Intent intent = new Intent().putExtra("uid", camera.getUid());
        CameraAlarmNotifyActivity notify = Robolectric.buildActivity(CameraAlarmNotifyActivity.class, intent).setup().get();
        String medium = notify.getString(R.string.account_passwordType_medium);
        String low = notify.getString(R.string.system_low);
        // The defaults read from camera and cloud (medium sensitivity, high frequency) must show
        // first, so the later low labels prove the change and not a stale value.
        SignedIn.until(() -> medium.equals(text(notify, R.id.llAlarmSensitivity))
                && notify.getString(R.string.system_high).equals(text(notify, R.id.llAlarmFrequency)));

        // setProgress does not call the stop-tracking callback, so the test calls it as a released
        // finger would.
        change(notify, R.id.llAlarmSensitivity, CameraAlarmSensitivityActivity.class, screen -> {
            SeekBar bar = screen.findViewById(R.id.senseSeekBar);
            bar.setProgress(10);
            screen.onStopTrackingTouch(bar);
        });
        change(notify, R.id.llAlarmFrequency, CameraAlarmFrequencyActivity.class, screen -> {
            // The frequency bar's stop-tracking listener is the fragment in the container, not the
            // activity.
            AlarmFrequencyFragment fragment = (AlarmFrequencyFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
            SeekBar bar = screen.findViewById(R.id.frequencySeekBar);
            bar.setProgress(10);
            fragment.onStopTrackingTouch(bar);
        });
        SignedIn.until(() -> low.equals(text(notify, R.id.llAlarmSensitivity)) && low.equals(text(notify, R.id.llAlarmFrequency)));
        // Progress 10 on the sensitivity bar shows as the low label and is stored in the camera's
        // device info as 2.
        assertEquals(2, camera.getDeviceInfo().get("alarm_sensitivity"));
        // A custom schedule: one period (the editor's 8 to 18 on weekdays) added and confirmed.
        change(notify, R.id.llAlarmTime, CameraAlarmInternationalTimeSettingActiivty.class, time -> {
            // The custom row is clicked once on its own, then change clicks it again to open the
            // period editor; the nested change returns the editor's result to the time screen,
            // whose own result then goes to notify.
            time.findViewById(R.id.internationalCustomTime).performClick();
            change(time, R.id.internationalCustomTime, CameraAlarmCustomizeActivity.class, periods -> {
                periods.findViewById(R.id.addCustomizeAlarm).performClick();
                // The add button opens a popup, reached through the application shadow's latest
                // popup; its save button confirms the period.
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                        .findViewById(R.id.customizeSave).performClick();
            });
        });
        String custom = notify.getString(R.string.yilife_android_setting_alertSchedule_customize);
        // Also waits for loading to end, so the schedule upload is done before the region step
        // starts.
        SignedIn.until(() -> custom.equals(text(notify, R.id.llAlarmTime)) && !notify.isLoading());

        // The motion region: the window's top-left corner drawn out past the picture's, then sent to the camera.
        notify.findViewById(R.id.llAlarmRegion).performClick();
        // The region editor is not driven through change, because its result is set only after a
        // dialog is answered and the screen finishes itself.
        Intent toRegion = shadowOf(notify).getNextStartedActivity();
        CameraAlarmRegionActivity region = Robolectric.buildActivity(CameraAlarmRegionActivity.class, new Intent(toRegion))
                .setup().get();
        CropImageView cropper = region.findViewById(R.id.CropImageView);
        // The drag starts from Edge coordinates, which only hold real values once the cropper has
        // been laid out.
        SignedIn.until(() -> cropper.getWidth() > 0 && Edge.getWidth() > 0);
        // Child 1 of the cropper gets the touches; the window's top-left corner is dragged to
        // (-50, -50), outside the picture, and the assertion below expects it held at (0, 0).
        drag(cropper.getChildAt(1), Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(), -50, -50);
        region.findViewById(R.id.btnCrop).performClick();
        SignedIn.until(() -> DialogClicks.shown(region) != null && !region.isLoading());
        DialogClicks.right(region);
        // The result intent is read only once the region screen is finishing, so its extras are
        // final.
        SignedIn.until(region::isFinishing);
        Intent drawn = shadowOf(region).getResultIntent();
        shadowOf(notify).receiveResult(toRegion, shadowOf(region).getResultCode(), drawn);
        int right = drawn.getIntExtra("alarm_region_crop_bottom_right_x", 0);
        int bottom = drawn.getIntExtra("alarm_region_crop_bottom_right_y", 0);
        // Expected: open 1, resolution 5, top-left (0, 0), and bottom-right x as returned but y
        // negated; a returned corner of (1280, 720) means the camera holds (1280, -720).
        assertEquals(List.of(1, 5, 0, 0, right, -bottom), List.of(motion(camera, "open"),
                motion(camera, "resolution"), motion(camera, "top_left_x"), motion(camera, "top_left_y"),
                motion(camera, "bottom_right_x"), motion(camera, "bottom_right_y")));
        // The returned corner must lie within 1..1280 by 1..720, so a missing extra, read as the
        // default 0, fails here.
        assertTrue(right > 0 && right <= 1280 && bottom > 0 && bottom <= 720);

        // A fresh screen on the same intent has none of the first one's state, so each label it
        // shows comes back from the camera or the cloud.
        CameraAlarmNotifyActivity again = Robolectric.buildActivity(CameraAlarmNotifyActivity.class, intent).setup().get();
        SignedIn.until(() -> low.equals(text(again, R.id.llAlarmSensitivity)) && low.equals(text(again, R.id.llAlarmFrequency))
                && custom.equals(text(again, R.id.llAlarmTime)));
        SignedIn.until(() -> ((zjSwitch) ((LabelLayout) again.findViewById(R.id.llAlarmRegion))
                .getIndicatorView()).isChecked());
        again.findViewById(R.id.llAlarmRegionSetting).performClick();
        Intent regionAgain = shadowOf(again).getNextStartedActivity();
        // The region row passes the stored corner on, y keeping the negated sign the camera holds.
        assertEquals(right, regionAgain.getIntExtra("alarm_region_crop_bottom_right_x", 0));
        assertEquals(-bottom, regionAgain.getIntExtra("alarm_region_crop_bottom_right_y", 0));
        again.findViewById(R.id.llAlarmTime).performClick();
        String periods = shadowOf(again).getNextStartedActivity().getStringExtra("Timeperiods");
        // The Timeperiods extra is a JSON array; its first period starts at "8", the editor's
        // default kept by the add above.
        assertEquals("8", new org.json.JSONArray(periods).getJSONObject(0).getString("starttime"));
    }

    /** A d201 doorbell: its sensitivity (5, the middle of three steps) shows in the middle of the bar; every zone of its
     * detection area touched off; the hint says PIR detection is off, the camera gets no area at the sensitivity it had;
     * the bar's ends send 3 and 10; and Alert settings shows PIR detection off. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void doorbellWithNoAreaHasPirOff() throws Exception {
        // The Config qualifier fixes the screen at 393 by 851 dp, the size at which the bar and
        // zone positions below are measured.
        CameraDevice doorbell = BoundCamera.bind("d201");
        CameraAlarmNotifyActivity notify = Robolectric.buildActivity(CameraAlarmNotifyActivity.class,
                new Intent().putExtra("uid", doorbell.getUid())).setup().get();
        zjSwitch pir = (zjSwitch) ((LabelLayout) notify.findViewById(R.id.doorbellPir)).getIndicatorView();
        // PIR switched on and the area row shown are needed before the area editor can be opened.
        SignedIn.until(() -> pir.isChecked() && notify.findViewById(R.id.pirDetectArea).isShown() && !notify.isLoading());
        Screens.scrollToAndTouch(notify.findViewById(R.id.pirDetectArea));
        Intent toArea = shadowOf(notify).getNextStartedActivity();
        CameraDetectAreaActivity area = Robolectric.buildActivity(CameraDetectAreaActivity.class, new Intent(toArea))
                .setup().get();
        TextView hint = area.findViewById(R.id.selectNoTip);
        // The no-area hint must start hidden, before any zone is touched.
        SignedIn.until(() -> !area.isLoading() && hint.getVisibility() == View.GONE);
        SeekBar bar = area.findViewById(R.id.seekBar);
        // The thumb's centre is left padding minus thumb offset plus its bounds' centre x; within
        // 1 px of half the width means the middle step, the doorbell's stored 5.
        assertEquals(bar.getWidth() / 2f, bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().centerX(), 1);
        DetectAreaView zones = area.findViewById(R.id.vDetectArea);
        // Each of the four zones is tapped at its centre, (zone + 0.5) × width / 4; on a 400 px
        // view that is 50, 150, 250 and 350.
        for (int zone = 0; zone < 4; zone++) {
            Screens.finger(zones, MotionEvent.ACTION_DOWN, (zone + 0.5f) * zones.getWidth() / 4);
            Screens.finger(zones, MotionEvent.ACTION_UP, (zone + 0.5f) * zones.getWidth() / 4);
        }
        assertTrue(hint.isShown());
        assertEquals("No area selected: motion sensor (PIR) detection is off", hint.getText().toString());
        // All four zone flags in pir_mode's area go to 0, while pirSensity keeps 5.
        SignedIn.until(() -> java.util.Arrays.equals(new int[] {0, 0, 0, 0}, (int[]) doorbell.getSetting("pir_mode", "area")));
        assertEquals(5, ((Number) doorbell.getSetting("pir_mode", "pirSensity")).intValue());
        for (int end = 0; end < 2; end++) {
            // Pass 0 touches x 0 and pass 1 touches width - 1, the bar's two ends, which must send
            // 3 and 10.
            Screens.finger(bar, MotionEvent.ACTION_DOWN, end * (bar.getWidth() - 1));
            Screens.finger(bar, MotionEvent.ACTION_UP, end * (bar.getWidth() - 1));
            // A fresh local on each pass, so the lambda captures an effectively final value.
            int sent = end == 0 ? 3 : 10;
            SignedIn.until(() -> sent == ((Number) doorbell.getSetting("pir_mode", "pirSensity")).intValue());
        }

        // Back hands the editor's result to notify, which must then switch PIR off and hide the
        // area row.
        area.onBackPressed();
        shadowOf(notify).receiveResult(toArea, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        SignedIn.until(() -> !pir.isChecked());
        assertEquals(View.GONE, notify.findViewById(R.id.pirDetectArea).getVisibility());
    }

    /** A camera without a detection area (a v1 below interface 6) shows neither the area editor's row nor its ROI. */
    @Test
    public void noAreaRowsWithoutADetectionArea() throws Exception {
        CameraDevice camera = BoundCamera.bind("yunyi.camera.v1");
        CameraAlarmNotifyActivity notify = Robolectric.buildActivity(CameraAlarmNotifyActivity.class,
                new Intent().putExtra("uid", camera.getUid())).setup().get();
        // Waits for the trigger section and the end of loading, so the region rows' visibility is
        // settled before it is checked.
        SignedIn.until(() -> notify.findViewById(R.id.triggerAlarmLayout).isShown() && !notify.isLoading());
        assertEquals(View.GONE, notify.findViewById(R.id.llAlarmRegion).getVisibility());
        assertEquals(View.GONE, notify.findViewById(R.id.llAlarmRegionSetting).getVisibility());
        assertEquals(View.GONE, notify.findViewById(R.id.llAlarmRegionRoiSetting).getVisibility());
    }
}
