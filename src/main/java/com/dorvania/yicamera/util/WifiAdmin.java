/*
 * Reports network and Wi-Fi details through Android's ConnectivityManager and WifiManager. The
 * static methods query connectivity fresh on each call. An instance takes one WifiInfo snapshot
 * when built, and its getters read that snapshot, so a WifiAdmin made before a network change
 * keeps reporting the old connection. The instance also looks up a configured network's key
 * management for an SSID, a BSSID's frequency and whether an HTTP proxy is set.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.syvolin.log.AntsLog;

import java.util.List;

public class WifiAdmin {
    public static enum ConnectivityType {
        NONE, WIFI, GPRS
    }

    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private List<ScanResult> scanResults;

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The connection info is read only here; later getters do not refresh it.
        wifiInfo = wifiManager.getConnectionInfo();
        AntsLog.d("WifiAdmin", "getIpAddress = " + wifiInfo.getIpAddress());
    }

    /**
     * Mobile is checked after Wi-Fi, so when both are connected the result is GPRS.
     */
    public static ConnectivityType getConnectivityType(Context context) {
        ConnectivityType result = ConnectivityType.NONE;

        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
            result = ConnectivityType.WIFI;
            AntsLog.d("WifiAdmin", " Wifi connect");
        }

        final NetworkInfo mobile = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
            result = ConnectivityType.GPRS;
            AntsLog.d("WifiAdmin", " Mobile connect");
        }
        return result;
    }

    /**
     * Returns "4G" when nothing is connected or the active network is not Wi-Fi; on Wi-Fi it
     * returns the BSSID from a newly built WifiAdmin.
     */
    public static String getNetworkType(Context context) {
        String netType = "4G";
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mConnectivity.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            // wifi
            netType = new WifiAdmin(context).getBssid();
        }
        return netType;
    }

    /**
     * Maps the active network to "WIFI", "4G" or "Unknown"; connected types other than Wi-Fi and
     * mobile also stay "Unknown".
     */
    public static String getNetworkTypeName(Context context) {
        String netType = "Unknown";
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mConnectivity.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            // wifi
            netType = "WIFI";
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            netType = "4G";
        }
        return netType;
    }

    /**
     * Checks in priority order: WPA-PSK, then either enterprise mode (reported as the WPA_EAP and
     * IEEE8021X names joined by a space), then WEP when the first WEP key is set, else the NONE
     * name.
     */
    private String getKeyManagementType(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.WPA_PSK];
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.WPA_EAP] + " " + WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.IEEE8021X];
        }
        return (config.wepKeys[0] != null) ? "WEP" : WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.NONE];
    }

    public String getSecurityTypeBySsid(String ssid) {
        if (wifiManager != null) {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration config : configuredNetworks) {
                    // Configured SSIDs are stored in double quotes, so they are stripped before
                    // comparing with the plain SSID; the first match wins and no match gives "".
                    if (config.SSID != null && ssid != null && TextUtils.equals(ssid, config.SSID.replace("\"", ""))) {
                        return getKeyManagementType(config);
                    }
                }
            }
        }
        return "";
    }

    public String getBssid() {
        // Returns the literal string "NULL" when there is no connection info.
        return wifiInfo == null ? "NULL" : wifiInfo.getBSSID();
    }

    public int getFrequencyByBssid(String bssid) {
        // From Lollipop on, WifiInfo reports frequency directly, so the bssid argument is not used
        // and the current connection's frequency is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (wifiInfo != null) {
                return wifiInfo.getFrequency();
            }
        } else {
            if (wifiManager != null) {
                // startScan only requests a scan, so getScanResults returns the most recent
                // results available, which may come from an earlier scan.
                wifiManager.startScan();
                scanResults = wifiManager.getScanResults();
                if (scanResults != null && !scanResults.isEmpty()) {
                    for (ScanResult wifiScanResult : scanResults) {
                        // BSSIDs are compared ignoring case; -1 is returned when no scan result
                        // matches.
                        if (wifiScanResult.BSSID != null && bssid != null && bssid.equalsIgnoreCase(wifiScanResult.BSSID)) {
                            return wifiScanResult.frequency;
                        }
                    }
                }
            }
        }
        return -1;
    }

    public int getIpAddress() {
        return (wifiInfo == null) ? 0 : wifiInfo.getIpAddress();
    }

    public String getSsid() {
        return wifiInfo == null ? "NULL" : wifiInfo.getSSID();
    }

    /**
     * 获取WIFI连接状态
     *
     * @param context
     * @return 1为 连接ok 2为连接 失败 3为正在连接
     */
    public int getWifiConnectState(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        AntsLog.d("WifiAdmin", "isConnectedOrConnecting = " + wifiNetworkInfo.isConnectedOrConnecting());
        AntsLog.d("WifiAdmin", "wifiNetworkInfo.getDetailedState() = " + wifiNetworkInfo.getDetailedState());

        // Both CONNECTING and OBTAINING_IPADDR count as still connecting (3); every other detailed
        // state except CONNECTED, including disconnected or idle, counts as failure (2).
        if (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR || wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING) {
            return 3;
        } else if (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            return 1;
        } else {
            AntsLog.d("WifiAdmin", "getDetailedState() == " + wifiNetworkInfo.getDetailedState());
            return 2;
        }
    }

    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public boolean isProxySet(Context context) {
        String host = null;
        int port = -1;

        // From Ice Cream Sandwich on, the JVM http.proxyHost and http.proxyPort properties are
        // read; a missing port is treated as -1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Ice cream sandwich and above
            host = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            port = Integer.parseInt((portStr != null ? portStr : "-1"));

        } else {
            host = Proxy.getHost(context);
            port = Proxy.getPort(context);
        }

        // A proxy counts as set only when both a host and a port other than -1 were found.
        return (!TextUtils.isEmpty(host) && (port != -1));
    }
}
