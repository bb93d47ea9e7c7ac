package com.syvolin.yiplayer.ui;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** J39: the multi-view opens the user's online cameras in its tiles, each connected to its camera. */
@RunWith(RobolectricTestRunner.class)
public class MutiPlayerActivityJobTest {
    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    @Test
    public void theMultiViewConnectsItsCameras() {
        CameraDevice camera = BoundCamera.bind("h30");
        Robolectric.buildActivity(MutiPlayerActivity.class).setup();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
    }
}
