package com.syvolin.babycam.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.syvolin.babycam.BabyInfoEditActivity;
import com.syvolin.babycam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/**
 * J97: a baby camera's live view, opened from home, starts on its baby tab, which shows the connected camera's
 * temperature and humidity and, with no baby yet, leads to setting one up for that camera.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyControllerFragmentJobTest {

    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    @Test
    public void theBabyTabShowsTheClimateAndLeadsToBabySetup() throws Exception {
        CameraDevice camera = BoundCamera.bind("y501c");
        String uid = camera.getUid();
        // the player as home's camera row opens it (J23's test touches that row)
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("is_need_pin_code", true).putExtra("uid", uid)).setup().get();
        SignedIn.until(() -> camera.getConnectionCount() > 0 && player.getSupportFragmentManager()
                .findFragmentById(com.dorvania.yicamera.R.id.smallContainer) instanceof BabyControllerFragment);
        BabyControllerFragment tab = (BabyControllerFragment) player.getSupportFragmentManager()
                .findFragmentById(com.dorvania.yicamera.R.id.smallContainer);
        // The camera stand-in measures 22.5 °C and 45 % humidity; the tab shows whole degrees (Celsius) and percent.
        TextView humidity = tab.requireView().findViewById(R.id.humidValue);
        SignedIn.until(() -> "45".contentEquals(humidity.getText()));
        assertEquals("22", ((TextView) tab.requireView().findViewById(R.id.tempValue)).getText().toString());

        shadowOf(player).clearNextStartedActivities();
        tab.requireView().findViewById(R.id.babyNotBind).performClick();
        SignedIn.until(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(BabyInfoEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, next.getStringExtra("uid"));
    }
}
