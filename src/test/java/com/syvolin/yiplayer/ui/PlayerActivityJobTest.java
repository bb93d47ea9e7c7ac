package com.syvolin.yiplayer.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.syvolin.yiplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** The IoT player screen (route /iot/video_player, opened directly as nothing navigates to it) plays
 * the camera's live picture, and its record button records it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityJobTest {
    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    @Test
    public void theIotPlayerConnectsToTheCamera() {
        CameraDevice camera = BoundCamera.bind("h30");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("uid", camera.getUid()).putExtra("WIFI_AP", true)).setup().get();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View record = activity.findViewById(R.id.tvCameraRecord);
        record.performClick();
        assertTrue(record.isSelected());
    }
}
