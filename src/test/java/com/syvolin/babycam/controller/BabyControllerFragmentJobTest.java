package com.syvolin.babycam.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.babycam.BabyInfoEditActivity;
import com.syvolin.babycam.R;
import com.syvolin.camera.sdk.AntsCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraNetwork;

/** J97: the live view's baby tab shows the connected camera's temperature and humidity and, for a camera with no
 * baby yet, leads to setting one up for that camera. */
@RunWith(RobolectricTestRunner.class)
public class BabyControllerFragmentJobTest {

    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    @Test
    public void cameraWithoutBabyShowsItsClimateAndLeadsToBabySetup() throws Exception {
        String uid = BoundCamera.bind("yunyi.camera.v1").getUid();
        // The live view the tab sits in has the camera connected.
        AntsCamera live = CameraManagerProxy.getCamera(DeviceManager.getDeviceManager().getDeviceByUid(uid).toP2PDevice());
        live.connect();
        SignedIn.until(live::isConnected);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BabyControllerFragment tab = BabyControllerFragment.Companion.getInstance(uid);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // The camera stand-in measures 22.5 °C and 45 % humidity; the tab shows whole degrees (Celsius) and percent.
        TextView humidity = tab.requireView().findViewById(R.id.humidValue);
        SignedIn.until(() -> "45".contentEquals(humidity.getText()));
        assertEquals("22", ((TextView) tab.requireView().findViewById(R.id.tempValue)).getText().toString());

        tab.requireView().findViewById(R.id.babyNotBind).performClick();
        SignedIn.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(BabyInfoEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, next.getStringExtra("uid"));
    }
}
