package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** A bound camera is moved to another Wi-Fi from its settings: the camera goes into Wi-Fi set-up and the new
 * credentials go into a QR code without a bind key. */
@RunWith(RobolectricTestRunner.class)
public class SwitchWifiJobTest {

    @After
    public void tearDown() {
        // Runs after each test, even a failed one, so CameraNetwork's state does not carry into
        // later tests.
        CameraNetwork.clear();
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void theNewWifiIsHandedToTheCameraAndTheAppReturnsHome() {
        CameraDevice camera = BoundCamera.bind("h20");
        WifiPairingJobTest.joinWifi("OfficeNet");
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class,
                new Intent().putExtra("uid", camera.getUid())).setup().get();
        settings.findViewById(R.id.llNetworkSwitchWifi).performClick();
        // The condition passed to SignedIn.until is that the camera is in Wi-Fi set-up; the switch
        // screen is popped only after that.
        SignedIn.until(camera::isInWifiSetup);
        SwitchWifiActivity start = next(settings, SwitchWifiActivity.class);
        start.findViewById(R.id.btnSwitchWifi).performClick();
        ConfigWifiActivity config = next(start, ConfigWifiActivity.class);
        ((EditText) config.findViewById(R.id.edtWifiPassword)).setText("office-pass");
        config.findViewById(R.id.btnConfigWifi).performClick();
        GenerateAndScanBarcodeActivity barcode = next(config, GenerateAndScanBarcodeActivity.class);
        View nextButton = barcode.findViewById(R.id.btnBarcodeNext);
        // The barcode screen enables Next only some time after it opens, so the click waits on it.
        SignedIn.until(nextButton::isEnabled);
        nextButton.performClick();
        // Peek leaves the intent queued, so next below still pops and checks this same intent.
        Intent toWait = shadowOf(barcode).peekNextStartedActivity();
        // A missing bind key sets this apart from first pairing, where WifiPairingJobTest.scanned
        // requires one.
        assertNull(toWait.getStringExtra("bindkey"));
        assertEquals("office-pass", toWait.getStringExtra("wifiPassword"));
        ConnectionForBarcodeActivity waiting = next(barcode, ConnectionForBarcodeActivity.class);
        waiting.findViewById(R.id.switchWifiSuccess).performClick();
        // The success tap both starts MainActivity and finishes the waiting screen, as the next
        // two assertions check.
        Intent home = shadowOf(waiting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(waiting.isFinishing());
    }
}
