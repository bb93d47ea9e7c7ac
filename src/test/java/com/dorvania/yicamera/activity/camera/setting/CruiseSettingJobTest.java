package com.dorvania.yicamera.activity.camera.setting;


import android.content.Intent;
import android.view.View;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** J38: switching cruise on in the pan/tilt camera's cruise settings turns the camera's cruise on. */
@RunWith(RobolectricTestRunner.class)
public class CruiseSettingJobTest {

    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    private static Object cruiseState(CameraDevice camera) {
        return String.valueOf(((Map<?, ?>) camera.getDeviceInfo().get("pizInfo")).get("curiseState"));
    }

    @Test
    public void theCruiseSwitchTurnsTheCamerasCruiseOn() {
        CameraDevice camera = BoundCamera.bind("h30");
        CruiseSettingActivity activity = Robolectric.buildActivity(CruiseSettingActivity.class,
                new Intent().putExtra("uid", camera.getUid())).setup().get();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
        View cruise = activity.findViewById(R.id.llCruiseSetting);
        SignedIn.until(cruise::isEnabled);
        cruise.performClick();
        SignedIn.until(() -> "1".equals(cruiseState(camera)));
    }
}
