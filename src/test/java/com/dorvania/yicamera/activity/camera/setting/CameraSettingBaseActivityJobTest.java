package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.fragment.CameraSettingFragmentJobTest;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.camera.CameraDevice;

/** Reached from the camera's settings, the rows its model enables show; the image flip goes to the camera and the time zone to the cloud; both read back on the next visit; the decode type and talk mode picked in their dialogs go to the camera, also when the phone turned with a dialog open. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingBaseActivityJobTest {

    private static zjSwitch toggle(CameraSettingBaseActivity activity, int row) {
        return (zjSwitch) ((LabelLayout) activity.findViewById(row)).getIndicatorView();
    }

    private static String timeZone(CameraSettingBaseActivity activity) {
        return ((LabelLayout) activity.findViewById(R.id.llTimeZone)).getSubtitleView().getText().toString();
    }

    private static CameraSettingBaseActivity open(Intent intent) {
        CameraSettingBaseActivity activity = Robolectric.buildActivity(CameraSettingBaseActivity.class, intent).setup().get();
        // The camera's device info is in once the light switch shows the light on.
        SignedIn.until(() -> toggle(activity, R.id.llLight).isChecked());
        return activity;
    }

    @Test
    public void imageFlipAndTimeZoneAreKeptAndReadBack() {
        CameraDevice camera = BoundCamera.bind("y501c");
        // From home's gear, the settings' camera row opens these settings; a baby camera's include its temperature unit.
        CameraSettingActivity settings = CameraSettingFragmentJobTest.open(CameraSettingFragmentJobTest.settingsFromHome());
        shadowOf(settings).clearNextStartedActivities();
        settings.findViewById(R.id.llCameraSetting).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(CameraSettingBaseActivity.class.getName(), intent.getComponent().getClassName());
        CameraSettingBaseActivity activity = open(intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llTemperatureUnit).getVisibility());

        activity.findViewById(R.id.llReverse).performClick();
        SignedIn.until(() -> Integer.valueOf(1).equals(camera.getDeviceInfo().get("reverse_mode")));

        activity.findViewById(R.id.llTimeZone).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        CameraTimeZoneActivity zones = Robolectric.buildActivity(CameraTimeZoneActivity.class, next).setup().get();
        ListView list = zones.findViewById(R.id.timeZoneListView);
        list.performItemClick(null, 10, 10);
        ShadowActivity chosen = shadowOf(zones);
        shadowOf(activity).receiveResult(next, chosen.getResultCode(), chosen.getResultIntent());
        String paris = activity.getResources().getStringArray(R.array.timezone_utc_offset)[10] + ","
                + activity.getResources().getStringArray(R.array.timezone_name)[10];
        SignedIn.until(() -> paris.equals(timeZone(activity)));

        CameraSettingBaseActivity again = open(intent);
        assertTrue(toggle(again, R.id.llReverse).isChecked());
        SignedIn.until(() -> paris.equals(timeZone(again)));
    }

    @Test
    public void decodeTypeAndTalkModeArePickedInTheirDialogs() {
        // The decode type row is offered in China once the camera reports a type (the settings' switch sets H.265).
        PreferenceManager.getInstance().putString("LoginSelectedCountry", "CN");
        RegionManager.changeCountry(RegionManager.countries.stream().filter(c -> c.code.equals("CN")).findFirst().get());
        CameraDevice camera = BoundCamera.bind("y501c");
        CameraSettingActivity settings = CameraSettingFragmentJobTest.open(CameraSettingFragmentJobTest.settingsFromHome());
        settings.findViewById(R.id.llEncodeType).performClick();
        SignedIn.until(() -> Integer.valueOf(2).equals(camera.getDeviceInfo().get("v1_encode_type")));
        shadowOf(settings).clearNextStartedActivities();
        settings.findViewById(R.id.llCameraSetting).performClick();
        ActivityController<CameraSettingBaseActivity> screen = Robolectric.buildActivity(CameraSettingBaseActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        SignedIn.until(() -> toggle(screen.get(), R.id.llLight).isChecked());

        // Each dialog is picked in after the phone turned with it open.
        turn(screen, R.id.llTalkMode, "TalkModeDialogFragment", "+land");
        choose(screen.get(), "TalkModeDialogFragment", R.id.llConversation);
        SignedIn.until(() -> Integer.valueOf(2).equals(camera.getSetting("audio", "mode")));
        turn(screen, R.id.llDecodeType, "DecodeTypeDialogFragment", "+port");
        choose(screen.get(), "DecodeTypeDialogFragment", R.id.rl_h264_mode);
        SignedIn.until(() -> Integer.valueOf(1).equals(camera.getDeviceInfo().get("v1_encode_type")));
    }

    /** Opens the row's dialog and turns the phone: the screen is made anew, and the dialog, which holds the old
     * screen's camera and answer, has closed; the row opens it again. */
    private static void turn(ActivityController<CameraSettingBaseActivity> screen, int row, String tag, String qualifiers) {
        screen.get().findViewById(row).performClick();
        RuntimeEnvironment.setQualifiers(qualifiers);
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        SignedIn.until(() -> toggle(screen.get(), R.id.llLight).isChecked());
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag(tag));
        screen.get().findViewById(row).performClick();
    }

    /** In the dialog shown under tag, taps a choice the user sees (it has a size) and confirms. */
    private static void choose(CameraSettingBaseActivity activity, String tag, int choice) {
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
        View row = dialog.findViewById(choice);
        assertTrue(row.getWidth() > 0 && row.getHeight() > 0);
        row.performClick();
        dialog.findViewById(R.id.btnAntsDialogRight).performClick();
    }
}
