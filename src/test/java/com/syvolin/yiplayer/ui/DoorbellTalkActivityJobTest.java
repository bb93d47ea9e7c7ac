package com.syvolin.yiplayer.ui;


import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.syvolin.yiplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

import static org.robolectric.Shadows.shadowOf;

/** J40: a doorbell ring opens the live talk screen, which connects to the doorbell over P2P; talking sends the
 * phone's voice to the doorbell. */
@RunWith(RobolectricTestRunner.class)
public class DoorbellTalkActivityJobTest {
    private ActivityController<DoorbellTalkActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        CameraNetwork.clear();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aRingOpensTheTalkScreenConnectedToTheDoorbell() {
        CameraDevice doorbell = BoundCamera.bind("d201");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(DoorbellTalkActivity.class,
                new Intent().putExtra("uid", doorbell.getUid()).putExtra("alert_time", System.currentTimeMillis()));
        controller.setup();
        SignedIn.until(() -> doorbell.getConnectionCount() > 0);
        // Once the doorbell's device info is in, the talk button toggles talking on a touch.
        View talk = controller.get().findViewById(R.id.llTalk);
        SignedIn.until(talk::hasOnClickListeners);
        Screens.touch(talk);
        SignedIn.until(() -> doorbell.getTalkBytes() > 0);
    }
}
