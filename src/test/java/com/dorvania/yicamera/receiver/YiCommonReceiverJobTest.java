/*
 * Checks how a connectivity broadcast updates the LAST_CONNECT_BSSID preference. The network
 * helper reconfigures Robolectric's ConnectivityManager and WifiManager shadows, broadcasts
 * CONNECTIVITY_ACTION and drains the main looper. The test calls it three times in order, so each
 * step starts from the value the step before left.
 */
package com.dorvania.yicamera.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import com.syvolin.base.util.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** A connectivity broadcast makes the app re-check its cameras when the Wi-Fi network changed. */
@RunWith(RobolectricTestRunner.class)
public class YiCommonReceiverJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed ConnectivityManager that every network call rewires.
     */
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    private void network(int type, boolean connected, String bssid) {
        // The NetworkInfo is built for both states. Only a connected one becomes the active
        // network, and each per-type slot gets it only for the matching type, so a mobile
        // connection leaves the Wi-Fi slot null.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, type == ConnectivityManager.TYPE_MOBILE ? info : null);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // This is the BSSID the receiver can read from WifiManager. In the mobile step it is null.
        shadowOf(wifi).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, so idling it makes the receiver finish
        // before the helper returns and the assertions read the preference.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newWifiNetworkIsRecordedAndLossOfNetworkIsIgnored() {
        network(ConnectivityManager.TYPE_WIFI, true, "02:00:00:00:00:01");
        assertEquals("02:00:00:00:00:01", PreferenceManager.getInstance().getString("LAST_CONNECT_BSSID"));

        // A lost connection leaves the stored value alone, even though a new BSSID is on offer.
        network(ConnectivityManager.TYPE_WIFI, false, "02:00:00:00:00:02");
        assertEquals("02:00:00:00:00:01", PreferenceManager.getInstance().getString("LAST_CONNECT_BSSID"));

        network(ConnectivityManager.TYPE_MOBILE, true, null);
        // A mobile connection is stored as "4G" in place of a BSSID.
        assertEquals("4G", PreferenceManager.getInstance().getString("LAST_CONNECT_BSSID"));
    }
}
