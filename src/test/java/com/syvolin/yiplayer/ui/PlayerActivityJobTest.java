package com.syvolin.yiplayer.ui;

import android.content.Intent;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** J42: the IoT player screen (route /iot/video_player, opened directly as nothing navigates to it) plays
 * the camera's live picture. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityJobTest {
    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    @Test
    public void theIotPlayerConnectsToTheCamera() {
        CameraDevice camera = BoundCamera.bind("h30");
        Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("uid", camera.getUid()).putExtra("WIFI_AP", true)).setup();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
    }
}
