package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.share.DeviceShareWaySelectActivity;
import com.dorvania.yicamera.bean.DeviceAllType;
import com.dorvania.yicamera.db.DeviceManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The add screen's camera tile -> voice prompt heard -> Wi-Fi credentials -> QR code with the bind key -> the camera binds -> success page;
 * there a second camera is named by its name chips and by typing; Share is offered there only once the camera is bound. */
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
        NetworkInfo wifiNetwork = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf((ConnectivityManager) app.getSystemService("connectivity")).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNetwork);
        shadowOf((ConnectivityManager) app.getSystemService("connectivity")).setActiveNetworkInfo(wifiNetwork);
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
        View share = bind.findViewById(R.id.btnDeviceShare); // share it right away
        assertEquals(View.VISIBLE, share.getVisibility());
        shadowOf(bind).clearNextStartedActivities();
        Screens.scrollToAndTouch(share);
        Intent sharing = shadowOf(bind).getNextStartedActivity();
        assertEquals(DeviceShareWaySelectActivity.class.getName(), sharing.getComponent().getClassName());
        assertEquals("TNPUSAQ-123456-ABCDE", sharing.getStringExtra("uid"));

        // A second camera, at a phone's size: all its name chips show, each chosen fills the field, then a typed name.
        RuntimeEnvironment.setQualifiers("w393dp-h851dp");
        ConnectionForBarcodeActivity second = pair(DeviceAllType.DeviceType.DEVICE_H20, "TNPUSAQ-654321-FGHIJ");
        RecyclerView chips = second.findViewById(R.id.rvCameraNames);
        List<String> names = Arrays.asList(second.getResources().getStringArray(R.array.array_camera_name_preset));
        assertEquals(8, names.size());
        Rect seen = new Rect();
        for (int i = 0; i < names.size(); i++) {
            View chip = chips.getLayoutManager().findViewByPosition(i);
            assertTrue(names.get(i), chip != null && chip.getGlobalVisibleRect(seen) && seen.height() == chip.getHeight());
        }
        EditText field = second.findViewById(R.id.etCameraName);
        for (String chosen : new String[] {"Bedroom", "Garden"}) {
            Screens.touch(chips.getLayoutManager().findViewByPosition(names.indexOf(chosen)));
            assertEquals(chosen, field.getText().toString());
        }
        Screens.touch(field);
        for (int key : new int[] {KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_D}) {
            field.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            field.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("Garden shed", field.getText().toString());
        Screens.scrollToAndTouch(second.findViewById(R.id.next));
        SignedIn.until(second::isFinishing);
        AtomicReference<Object> listed = new AtomicReference<>();
        DeviceManager.Companion.getDeviceManager().getMyDeviceList().subscribe(listed::set, listed::set);
        SignedIn.until(() -> listed.get() != null);
        assertEquals("Garden shed", DeviceManager.Companion.getDeviceManager().getDeviceByUid("TNPUSAQ-654321-FGHIJ").nickName);
    }
}
