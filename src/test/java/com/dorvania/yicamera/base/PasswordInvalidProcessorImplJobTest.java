package com.dorvania.yicamera.base;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.db.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** A camera that took a new view password refuses the one the app holds; the app asks the cloud for
 * the camera's password again, keeps it and connects with it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordInvalidProcessorImplJobTest {
    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    @Test
    public void aRefusedPasswordIsFetchedAgainAndTheCameraConnects() {
        CameraDevice camera = BoundCamera.bind("h30");
        camera.setPassword("reset-password");
        TestAntsApplication.cloud.setDevicePassword(camera.getUid(), "reset-password");
        Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("is_need_pin_code", true).putExtra("uid", camera.getUid())).setup();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
        assertEquals("reset-password", DeviceManager.getDeviceManager().getDeviceByUid(camera.getUid()).thumbnailUrl);
    }
}
