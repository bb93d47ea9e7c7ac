package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;

/** J62: the quick toggles of a camera's settings reach the camera and the cloud, and read back. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingFragmentJobTest {

    private static zjSwitch toggle(CameraSettingActivity activity, int row) {
        return (zjSwitch) ((LabelLayout) activity.findViewById(row)).getIndicatorView();
    }

    private static CameraSettingActivity open(Intent intent) {
        CameraSettingActivity activity = Robolectric.buildActivity(CameraSettingActivity.class, intent).setup().get();
        // The camera's device info has come back once the camera-on switch shows it.
        SignedIn.until(() -> toggle(activity, R.id.llCameraOn).isChecked());
        return activity;
    }

    @Test
    public void motionRecordEncodeTypeAndAlarmVideoAreKept() {
        CameraDevice camera = BoundCamera.bind("yunyi.camera.v1");
        Intent intent = new Intent().putExtra("uid", camera.getUid());
        CameraSettingActivity activity = open(intent);
        zjSwitch alarmVideo = toggle(activity, R.id.llAlarmVideo);

        activity.findViewById(R.id.llMotionDetect).performClick();
        activity.findViewById(R.id.llEncodeType).performClick();
        activity.findViewById(R.id.llAlarmVideo).performClick();
        SignedIn.until(() -> alarmVideo.isChecked() && camera.getDeviceInfo().containsKey("v1_encode_type"));
        assertEquals(2, camera.getDeviceInfo().get("v1_encode_type"));

        CameraSettingActivity again = open(intent);
        SignedIn.until(() -> toggle(again, R.id.llAlarmVideo).isChecked());
        assertFalse(toggle(again, R.id.llMotionDetect).isChecked());
    }
}
