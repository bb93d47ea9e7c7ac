package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.fragment.CameraSettingFragmentJobTest;
import com.dorvania.yicamera.fragment.WheelPickerDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.dorvania.yicamera.view.DateTimePickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * From the timed power row of the camera's settings (opened from its gear on home; the model's config enables
 * it), a scheduled power-on time picked on the wheels is kept on the cloud and read back, also when the phone turned
 * with the wheels open.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSchedulePowerActivityJobTest {

    private static String onTime(CameraSchedulePowerActivity activity) {
        return ((TextView) ((LabelLayout) activity.findViewById(R.id.llCameraSchedulePowerOn)).getDescriptionView()).getText().toString();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aPickedPowerOnTimeIsKeptAndReadBack() {
        BoundCamera.bind("yunyi.camera.htwo1");
        CameraSettingActivity settings = CameraSettingFragmentJobTest.open(CameraSettingFragmentJobTest.settingsFromHome());
        Intent intent = Screens.tapRow(settings, R.id.llCameraTimingPowerOnOff, CameraSchedulePowerActivity.class);
        ActivityController<CameraSchedulePowerActivity> screen = Robolectric.buildActivity(CameraSchedulePowerActivity.class, intent).setup();
        CameraSchedulePowerActivity first = screen.get();
        zjSwitch power = (zjSwitch) ((LabelLayout) first.findViewById(R.id.llCameraSchedulePower)).getIndicatorView();
        // The schedules are loaded once the spinner is gone.
        SignedIn.until(() -> !first.isLoading());
        first.findViewById(R.id.llCameraSchedulePower).performClick();
        SignedIn.until(power::isChecked);

        // The phone turns with the wheels open: the screen is made anew, and the wheels, which held the old screen's
        // times and answer, have closed; the row opens them again.
        first.findViewById(R.id.llCameraSchedulePowerOn).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        CameraSchedulePowerActivity activity = screen.get();
        SignedIn.until(() -> !activity.isLoading());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("mPickerDialogOn"));
        activity.findViewById(R.id.llCameraSchedulePowerOn).performClick();
        SignedIn.until(() -> activity.getSupportFragmentManager().findFragmentByTag("mPickerDialogOn") != null);
        WheelPickerDialog picker = (WheelPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("mPickerDialogOn");
        DateTimePickerView wheels = picker.getView().findViewById(R.id.datePickerView);
        wheels.getWheelViews().get(0).setCurrentItem(7);
        wheels.getWheelViews().get(1).setCurrentItem(30);
        Screens.touch(wheels.getTvRight());
        SignedIn.until(() -> onTime(activity).endsWith("07:30"));

        CameraSchedulePowerActivity again = Robolectric.buildActivity(CameraSchedulePowerActivity.class, intent).setup().get();
        SignedIn.until(() -> onTime(again).endsWith("07:30"));
        assertTrue(((zjSwitch) ((LabelLayout) again.findViewById(R.id.llCameraSchedulePower)).getIndicatorView()).isChecked());
    }
}
