package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;

/** J71: voice control and gesture recognition are switched on the camera and read back. */
@RunWith(RobolectricTestRunner.class)
public class CameraSmartInteractionJobTest {

    private static zjSwitch toggle(android.app.Activity activity, int row) {
        return (zjSwitch) ((LabelLayout) activity.findViewById(row)).getIndicatorView();
    }

    @Test
    public void voiceControlAndGesturesAreSwitchedOnTheCamera() {
        CameraDevice camera = BoundCamera.bind("yunyi.camera.v1");
        Intent intent = new Intent().putExtra("uid", camera.getUid());
        CameraSmartInteractionActivity voice = Robolectric.buildActivity(CameraSmartInteractionActivity.class, intent).setup().get();
        SignedIn.until(() -> camera.getConnectionCount() > 0 && !voice.isLoading());
        assertFalse(toggle(voice, R.id.llSmartVoice).isChecked());
        voice.findViewById(R.id.llSmartVoice).performClick();
        SignedIn.until(() -> Integer.valueOf(2).equals(camera.getDeviceInfo().get("v1_voice_ctrl")) && !voice.isLoading());

        CameraIntelligentGestureActivity gesture = Robolectric.buildActivity(CameraIntelligentGestureActivity.class, intent).setup().get();
        gesture.findViewById(R.id.smartGesture).performClick();
        SignedIn.until(() -> !gesture.isLoading());
        assertEquals(2, camera.getDeviceInfo().get("v2_extend_gesture_mode"));

        CameraSmartInteractionActivity voiceAgain = Robolectric.buildActivity(CameraSmartInteractionActivity.class, intent).setup().get();
        SignedIn.until(() -> toggle(voiceAgain, R.id.llSmartVoice).isChecked());
        CameraIntelligentGestureActivity gestureAgain = Robolectric.buildActivity(CameraIntelligentGestureActivity.class, intent).setup().get();
        SignedIn.until(() -> toggle(gestureAgain, R.id.smartGesture).isChecked());
    }
}
