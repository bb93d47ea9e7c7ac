package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmNotifyActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmRegionActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraDetectAreaActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.SignedIn;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.camera.CameraDevice;

/** Settings sub-screens of one bound camera: SD card sizes and format, ONVIF access; each closes once the camera is no longer listed. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingScreensJobTest {

    @Test
    public void formattingTheSdCardEmptiesItOnTheCamera() {
        CameraDevice camera = BoundCamera.bind("yunyi.camera.v1");
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class,
                new Intent().putExtra("uid", camera.getUid())).setup().get();
        // The row hands on the sizes once the camera's device info came in.
        AtomicReference<Intent> toSd = new AtomicReference<>();
        SignedIn.until(() -> {
            settings.findViewById(R.id.llSDcard).performClick();
            toSd.set(shadowOf(settings).getNextStartedActivity());
            return toSd.get() != null && toSd.get().getIntExtra("sdTotalSize", 0) > 0;
        });
        CameraSDCardSettingActivity activity = Robolectric.buildActivity(CameraSDCardSettingActivity.class, toSd.get()).setup().get();
        // The camera stand-in's card: 30436 MiB, 21020 MiB of them free.
        assertEquals("20.53 GB free of 29.72 GB", ((TextView) activity.findViewById(R.id.tvSDCardSize)).getText().toString());
        activity.findViewById(R.id.llFormatSDcard2).performClick();
        DialogClicks.right(activity);
        SignedIn.until(activity::isFinishing);

        assertEquals(camera.getDeviceInfo().get("total"), camera.getDeviceInfo().get("free"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void onvifAccessIsSwitchedOnWithAnAccountAndKeptOnTheCloud() {
        // Whoever an earlier test signed in signs out first, as the app does before another sign-in
        // (the alert/settings clients keep their first session until logout resets them).
        UserManager.getInstance().logout(RuntimeEnvironment.getApplication());
        Intent intent = new Intent().putExtra("uid", BoundCamera.bind("yunyi.camera.v1").getUid());
        OnvifSettingActivity activity = Robolectric.buildActivity(OnvifSettingActivity.class, intent).setup().get();
        // Switched on, the password row shows.
        SignedIn.until(() -> !activity.isLoading());
        Screens.touch(((LabelLayout) activity.findViewById(R.id.llState)).getIndicatorView());
        Screens.touch(activity.findViewById(R.id.etPassword));
        ((EditText) activity.findViewById(R.id.etAccount)).setText("viewer");
        ((EditText) activity.findViewById(R.id.etPassword)).setText("abcd1234");
        activity.onBackPressed();
        SignedIn.until(activity::isFinishing);

        OnvifSettingActivity again = Robolectric.buildActivity(OnvifSettingActivity.class, intent).setup().get();
        zjSwitch state = (zjSwitch) ((LabelLayout) again.findViewById(R.id.llState)).getIndicatorView();
        SignedIn.until(state::isChecked);
        assertEquals("viewer", ((EditText) again.findViewById(R.id.etAccount)).getText().toString());
        assertEquals("abcd1234", ((EditText) again.findViewById(R.id.etPassword)).getText().toString());
    }

    @Test
    public void aCameraNoLongerListedClosesItsSettingsScreens() {
        CameraDevice camera = BoundCamera.bind("yunyi.camera.v1");
        Intent intent = new Intent().putExtra("uid", camera.getUid());
        // The camera leaves the local list (as a share given up does); its screens are opened again with its uid.
        DeviceManager.getDeviceManager().removeDeviceByUid(camera.getUid());
        // Only onCreate runs: Android goes on to no start or resume for a screen that finished there (Robolectric would).
        for (Class<? extends Activity> screen : Arrays.asList(CameraSettingBaseActivity.class, CameraInfraredSettingActivity.class,
                CameraLdcPercentActivity.class, CameraVolumeSettingActivity.class, CameraResolutionActivity.class,
                CameraPowerManageActivity.class, CameraSDCardSettingActivity.class, CameraUpgradeActivity.class,
                CameraNetworkInfoActivity.class, CameraNetworkMonitoringActivity.class, CameraVideoBackupActivity.class,
                OnvifSettingActivity.class, CameraAlarmNotifyActivity.class, CameraAlarmRegionActivity.class,
                CameraDetectAreaActivity.class)) {
            assertTrue(screen.getSimpleName(), Robolectric.buildActivity(screen, intent).create().get().isFinishing());
        }
    }
}
