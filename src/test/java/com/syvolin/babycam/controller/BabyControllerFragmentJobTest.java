package com.syvolin.babycam.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.activity.camera.PlayerActivityJobTest;
import com.dorvania.yicamera.view.TabLayout;
import com.syvolin.babycam.BabyInfoEditActivity;
import com.syvolin.babycam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/**
 * A baby camera's live view, opened from home, starts on its baby tab, which shows the connected camera's
 * temperature and humidity and, with no baby yet, leads to setting one up for that camera. Its Cloud tab and back to
 * the Baby tab leave the live picture playing without the loading circle.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyControllerFragmentJobTest {

    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void theBabyTabShowsTheClimateAndLeadsToBabySetup() throws Exception {
        CameraDevice camera = BoundCamera.bind("y501c");
        String uid = camera.getUid();
        // the player as home's camera row opens it (DeviceListJobsTest touches that row)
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

        // the first live picture lays the first-run guide over the screen; a touch puts it away
        SignedIn.until(() -> player.findViewById(com.dorvania.yicamera.R.id.llCameraGuide) != null);
        Screens.touch(player.findViewById(com.dorvania.yicamera.R.id.llCameraGuide));
        PlayerActivityJobTest.playsWithoutCircle(player);
        TabLayout tabs = player.findViewById(com.dorvania.yicamera.R.id.tabLayout);
        Screens.touch(tabs.getTabButton(3)); // Cloud: the player pauses
        SignedIn.until(() -> !player.isLoading()); // its page loads under a loading view over the window
        Screens.touch(tabs.getTabButton(7)); // Baby: the player resumes
        PlayerActivityJobTest.playsWithoutCircle(player);

        shadowOf(player).clearNextStartedActivities();
        tab.requireView().findViewById(R.id.babyNotBind).performClick();
        SignedIn.until(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(BabyInfoEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, next.getStringExtra("uid"));
    }
}
