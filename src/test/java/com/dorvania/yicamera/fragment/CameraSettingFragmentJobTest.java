/*
 * Opens a y501c camera's settings through the gear on home's first camera row, and waits for the
 * camera-on switch to show that device info has arrived. It then checks the baby-camera section
 * and the 50% volume the camera reports. Next it clicks three setting rows and checks that the
 * camera stores encode type 2. Finally it opens the same intent again and checks that the toggles
 * read back as they were set.
 */
package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;

/**
 * A camera's settings, opened from its gear on home, show the rows its model's features enable (a baby
 * camera's volume, from the camera), and the quick toggles reach the camera and the cloud, and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingFragmentJobTest {

    /**
     * Each setting row is a LabelLayout whose indicator view is a zjSwitch; a row with any other
     * indicator fails this cast.
     */
    private static zjSwitch toggle(CameraSettingActivity activity, int row) {
        return (zjSwitch) ((LabelLayout) activity.findViewById(row)).getIndicatorView();
    }

    /** Home's first camera row's gear: the intent it starts (the camera's settings). */
    public static Intent settingsFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rvDeviceList);
        // View type 4 marks a camera row; this waits until the first one is listed.
        SignedIn.until(() -> DeviceListJobsTest.row(list, 4) >= 0);
        // Measuring and laying out the list at 1080×4000 binds its rows, so
        // findViewHolderForAdapterPosition can return a holder.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(DeviceListJobsTest.row(list, 4)).itemView.findViewById(R.id.ivCameraSetting)
                .performClick();
        // Returns the intent the gear started, without launching the settings screen.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The settings screen, once the camera's device info has come back (the camera-on switch shows it). */
    public static CameraSettingActivity open(Intent intent) {
        CameraSettingActivity activity = Robolectric.buildActivity(CameraSettingActivity.class, intent).setup().get();
        // open returns only once the camera-on switch is checked, the sign that device info has
        // loaded.
        SignedIn.until(() -> toggle(activity, R.id.llCameraOn).isChecked());
        return activity;
    }

    @Test
    public void aBabyCamerasRowsShowAndTheTogglesAreKept() {
        CameraDevice camera = BoundCamera.bind("y501c");
        Intent intent = settingsFromHome();
        assertEquals(CameraSettingActivity.class.getName(), intent.getComponent().getClassName());
        CameraSettingActivity activity = open(intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llBabyDeviceSetting).getVisibility());
        TextView volume = (TextView) ((LabelLayout) activity.findViewById(R.id.llDeviceVolume)).getDescriptionView();
        // The volume text fills in asynchronously, so the check polls for "50%".
        SignedIn.until(() -> "50%".equals(volume.getText().toString()));
        zjSwitch alarmVideo = toggle(activity, R.id.llAlarmVideo);

        // Each click flips a row. Later checks expect alarm video on, encode type 2 on the camera,
        // and motion detection off after reopening.
        activity.findViewById(R.id.llMotionDetect).performClick();
        activity.findViewById(R.id.llEncodeType).performClick();
        activity.findViewById(R.id.llAlarmVideo).performClick();
        // Waits for both the switch and the camera's device info before checking the encode value.
        SignedIn.until(() -> alarmVideo.isChecked() && camera.getDeviceInfo().containsKey("v1_encode_type"));
        assertEquals(2, camera.getDeviceInfo().get("v1_encode_type"));

        // A fresh activity from the same intent has to read the settings back rather than reuse
        // the first screen's views.
        CameraSettingActivity again = open(intent);
        SignedIn.until(() -> toggle(again, R.id.llAlarmVideo).isChecked());
        assertFalse(toggle(again, R.id.llMotionDetect).isChecked());
    }
}
