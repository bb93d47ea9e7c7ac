package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.share.DeviceShareWaySelectActivity;
import com.dorvania.yicamera.bean.DeviceAllType;
import com.dorvania.yicamera.db.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** J31: the add screen's camera tile -> voice prompt heard -> Wi-Fi credentials -> QR code with the bind key -> the camera binds -> success page;
 * J90: Share is offered there only once the camera is bound. */
@RunWith(RobolectricTestRunner.class)
public class WifiPairingJobTest {

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The phone is on the Wi-Fi network ssid. */
    public static void joinWifi(String ssid) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService("connectivity")).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiManager wifi = (WifiManager) app.getSystemService("wifi");
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Signed in, the add screen's tile of this type starts Wi-Fi pairing; returns the bind screen's intent, its QR code shown. */
    public static Intent scanned(DeviceAllType.DeviceType type) {
        SignedIn.user();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        joinWifi("HomeNet");

        Intent toWait = CameraTypeSelectJobTest.tap(t -> t == type);
        WaitConnectionActivity wait = Robolectric.buildActivity(WaitConnectionActivity.class, toWait).setup().get();
        wait.findViewById(R.id.btnResetSucess).performClick();
        ConfigWifiActivity config = next(wait, ConfigWifiActivity.class);
        ((EditText) config.findViewById(R.id.edtWifiPassword)).setText("secret123");
        config.findViewById(R.id.btnConfigWifi).performClick();
        GenerateAndScanBarcodeActivity barcode = next(config, GenerateAndScanBarcodeActivity.class);
        View nextButton = barcode.findViewById(R.id.btnBarcodeNext);
        SignedIn.until(nextButton::isEnabled);
        nextButton.performClick();
        Intent toBind = shadowOf(barcode).getNextStartedActivity();
        String bindKey = toBind.getStringExtra("bindkey");
        assertNotNull(bindKey);
        assertEquals("HomeNet", toBind.getStringExtra("wifiName"));
        return toBind;
    }

    /** As scanned, then the camera reads the QR code and binds itself as uid; returns the bind screen once it shows
     * the camera as paired. */
    public static ConnectionForBarcodeActivity pair(DeviceAllType.DeviceType type, String uid) {
        Intent toBind = scanned(type);
        String bindKey = toBind.getStringExtra("bindkey");
        // The camera read the QR code: it joins the Wi-Fi and binds itself with the key.
        assertTrue(TestAntsApplication.cloud.bindDevice(bindKey, uid, uid, type.getCode(), "viewpw"));
        ConnectionForBarcodeActivity bind = Robolectric.buildActivity(ConnectionForBarcodeActivity.class, toBind).setup().get();
        View share = bind.findViewById(R.id.btnDeviceShare);
        View success = bind.findViewById(R.id.rlCameraSuccess);
        EditText name = bind.findViewById(R.id.etCameraName);
        // Paired: the camera is listed again and its name is offered for editing. No sharing before it is bound (the
        // screen may have learnt that already while it opened).
        SignedIn.until(() -> {
            assertTrue(success.getVisibility() == View.VISIBLE || share.getVisibility() == View.GONE);
            return success.getVisibility() == View.VISIBLE && DeviceManager.Companion.getDeviceManager().getDeviceByUid(uid) != null
                    && String.valueOf(name.getHint()).equals(DeviceManager.Companion.getDeviceManager().getDeviceByUid(uid).nickName);
        });
        return bind;
    }

    @Test
    public void aCameraThatReadsTheCodeIsBoundAndShownAsPaired() {
        ConnectionForBarcodeActivity bind = pair(DeviceAllType.DeviceType.DEVICE_H20, "TNPUSAQ-123456-ABCDE");
        View share = bind.findViewById(R.id.btnDeviceShare); // J90: share it right away
        assertEquals(View.VISIBLE, share.getVisibility());
        shadowOf(bind).clearNextStartedActivities();
        Screens.scrollToAndTouch(share);
        Intent sharing = shadowOf(bind).getNextStartedActivity();
        assertEquals(DeviceShareWaySelectActivity.class.getName(), sharing.getComponent().getClassName());
        assertEquals("TNPUSAQ-123456-ABCDE", sharing.getStringExtra("uid"));
    }
}
