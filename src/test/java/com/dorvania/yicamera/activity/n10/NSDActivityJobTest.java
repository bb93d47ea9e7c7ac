/*
 * Robolectric tests find an n10 gateway that GatewayDevice serves on the loopback address, pick it
 * in the search screen, and go on to pairing, the bind status or a connect failure.
 * listFoundDevices points the app's debug discovery and pairing settings at the device's ports,
 * fakes a Wi-Fi connection on the loopback address, starts the search and waits for a listed
 * entry. pickFirst lays the list out by hand and taps the first row and then Next. The gateway
 * field is shared between a test and tearDown, which stops whatever device the test started.
 */
package com.dorvania.yicamera.activity.n10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.Cameras;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.connection.CameraTypeSelectJobTest;
import com.dorvania.yicamera.activity.camera.connection.WifiPairingJobTest;
import com.dorvania.yicamera.activity.n10.bind.GatewayBindTutorialActivity;
import com.dorvania.yicamera.activity.n10.bind.GatewayConnectActivity;
import com.dorvania.yicamera.activity.n10.bind.GatewayRenameActivity;
import com.dorvania.yicamera.bean.DeviceAllType;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.util.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.gateway.GatewayDevice;

/**
 * From the add screen's N10 tile, a gateway on the LAN is found, chosen and paired to the signed-in account, and
 * the name given next is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class NSDActivityJobTest {
    /**
     * Each test sets this field; it stays null if a test fails before starting a device, which
     * tearDown checks.
     */
    private GatewayDevice gateway;

    @After
    public void tearDown() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    /**
     * The app's LAN settings point discovery at the stand-in on 127.0.0.1 (the phone's Wi-Fi address); the search
     * screen starts, lists what answered, and the first device found is chosen and confirmed.
     */
    public static <T extends android.app.Activity> T pickFoundDevice(GatewayDevice device, ActivityController<T> controller) {
        // This helper is public, so other test classes can reuse the whole search-and-pick step.
        return pickFirst(listFoundDevices(device, controller));
    }

    static <T extends android.app.Activity> T listFoundDevices(GatewayDevice device, ActivityController<T> controller) {
        PreferenceManager.getInstance().putString("DEBUG_MULTICAST_ADDRESS", "127.0.0.1");
        PreferenceManager.getInstance().putInt("DEBUG_MULTICAST_PORT", device.discoveryPort());
        PreferenceManager.getInstance().putInt("DEBUG_GATEWAY_PORT", device.pairingPort());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService("wifi");
        // The fake Wi-Fi connection reports the loopback address as the phone's own.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        // Setup alone does not give the window focus, so the focus change is delivered explicitly.
        controller.setup().windowFocusChanged(true);
        T search = controller.get();
        RecyclerView list = search.findViewById(com.syvolin.babycam.R.id.recyclerView);
        SignedIn.until(() -> list.getAdapter().getItemCount() > 0);
        return search;
    }

    static <T extends android.app.Activity> T pickFirst(T search) {
        RecyclerView list = search.findViewById(com.syvolin.babycam.R.id.recyclerView);
        // The list is measured and laid out at 1080 x 1920, so that child 0 exists to be clicked.
        // Without a layout pass the RecyclerView may have no children yet.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        search.findViewById(R.id.btn_next).performClick();
        return search;
    }

    @Test
    public void aGatewayFoundOnTheLanIsPairedAndKeepsTheNameGivenNext() throws Exception {
        SignedIn.user();
        // The uid is GW followed by the last five decimal digits of nanoTime, so a nanoTime of
        // 1234567890 gives GW67890, and it varies between runs.
        String uid = "GW" + System.nanoTime() % 100000;
        // The device's bind requests go to the test cloud's bindDevice, so a successful pairing
        // binds it to the signed-in account.
        gateway = new GatewayDevice(uid, "TNPUSAQ-333333-GATEW", "n10",
                TestAntsApplication.cloud::bindDevice).start(0);
        // The add screen's N10 tile opens the gateway tutorial; on Wi-Fi, with the cable ticked, it goes on to the search.
        WifiPairingJobTest.joinWifi("HomeNet");
        // Removing the mobile network info leaves Wi-Fi as the only network reported.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity"))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Intent toTutorial = CameraTypeSelectJobTest.tap(type -> type == DeviceAllType.DeviceType.DEVICE_N10);
        GatewayBindTutorialActivity tutorial = Robolectric.buildActivity(GatewayBindTutorialActivity.class, toTutorial).setup().get();
        tutorial.findViewById(R.id.llConnect).performClick();
        tutorial.findViewById(R.id.btn_next).performClick();
        Intent toSearch = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(NSDActivity.class.getName(), toSearch.getComponent().getClassName());
        ActivityController<NSDActivity> controller = Robolectric.buildActivity(NSDActivity.class, toSearch);
        NSDActivity search = pickFoundDevice(gateway, controller);
        Intent toConnect = shadowOf(search).getNextStartedActivity();
        assertEquals(GatewayConnectActivity.class.getName(), toConnect.getComponent().getClassName());
        controller.pause().stop().destroy();

        ActivityController<GatewayConnectActivity> connect = Robolectric.buildActivity(GatewayConnectActivity.class, toConnect).setup();
        connect.windowFocusChanged(true);
        // The connect screen starts the rename screen only when pairing is done, so the test waits
        // for that intent.
        SignedIn.until(() -> shadowOf(connect.get()).peekNextStartedActivity() != null);
        Intent rename = shadowOf(connect.get()).getNextStartedActivity();
        assertEquals(GatewayRenameActivity.class.getName(), rename.getComponent().getClassName());
        // A non-empty received list shows that the pairing data reached the device.
        assertTrue(gateway.received().size() > 0);

        GatewayRenameActivity naming = Robolectric.buildActivity(GatewayRenameActivity.class, rename).setup().get();
        ((EditText) naming.findViewById(R.id.edtNickName)).setText("Hall hub");
        naming.findViewById(R.id.btnSave).performClick();
        SignedIn.until(naming::isFinishing);
        AtomicReference<List<DeviceInfo>> listed = new AtomicReference<>();
        // The lookup below reads DeviceManager only after the refreshed device list has been
        // delivered to this subscriber.
        DeviceManager.getDeviceManager().getMyDeviceList().subscribe(listed::set);
        SignedIn.until(() -> listed.get() != null);
        assertEquals("Hall hub", DeviceManager.getDeviceManager().getDeviceByUid(uid).nickName);
    }

    /** A gateway that answers as taken is looked up, and Next opens its bind status instead of pairing it again. */
    @Test
    public void aGatewayAlreadyBoundOpensItsBindStatus() throws Exception {
        signInWithGateway("TNPUSAQ-444444-GATEW");
        // The device is given the prefix 01 before it is searched for.
        gateway.setPrefix("01");
        WifiPairingJobTest.joinWifi("HomeNet");
        ActivityController<NSDActivity> controller = Robolectric.buildActivity(NSDActivity.class);
        NSDActivity search = listFoundDevices(gateway, controller);
        // The private field nsdInfos is read by reflection, so renaming it breaks this test.
        List<NSDInfo> found = ReflectionHelpers.getField(search, "nsdInfos");
        // the owner lookup answers after the gateway is listed
        SignedIn.until(() -> !found.isEmpty() && found.get(0).hasBoundUser());
        pickFirst(search);
        assertEquals(NSDBindStatusActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    /** A gateway of the account unplugged after it is found: the connect failure stays shown past the pairing timeout. */
    @Test
    public void aGatewayUnpluggedAfterTheSearchKeepsTheConnectFailureShown() throws Exception {
        signInWithGateway("TNPUSAQ-555555-GATEW");
        WifiPairingJobTest.joinWifi("HomeNet");
        ActivityController<NSDActivity> controller = Robolectric.buildActivity(NSDActivity.class);
        Intent toConnect = shadowOf(pickFoundDevice(gateway, controller)).getNextStartedActivity();
        // The search screen is destroyed and the device stopped before the connect screen starts,
        // so the connect attempt finds nothing listening.
        controller.pause().stop().destroy();
        gateway.stop();

        GatewayConnectActivity connect = Robolectric.buildActivity(GatewayConnectActivity.class, toConnect)
                .setup().windowFocusChanged(true).get();
        TextView failText = connect.findViewById(R.id.tvFail);
        SignedIn.until(() -> failText.getVisibility() == View.VISIBLE);
        String failure = connect.getString(R.string.pairing_failed_err001);
        assertEquals(failure, failText.getText().toString());
        // The main looper moves on 121 seconds, and the failure text must not be replaced by
        // anything posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(failure, failText.getText().toString());
    }

    /** Signs a user in and starts a gateway already bound to the account, with the given did. */
    private void signInWithGateway(String did) throws Exception {
        SignedIn.user();
        // The uid is built the same way as in the pairing test.
        String uid = "GW" + System.nanoTime() % 100000;
        gateway = new GatewayDevice(uid, did, "n10", TestAntsApplication.cloud::bindDevice).start(0);
        // Binding the uid and did to the account makes the found gateway one the account already
        // owns.
        Cameras.bind(uid, gateway.did(), "n10");
    }
}
