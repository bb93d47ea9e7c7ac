/*
 * Guides the user to join the camera's Wi-Fi network before a firmware update and shows which
 * network the phone is on now. One button opens the system Wi-Fi settings and Next opens
 * UserBrushUpdateFirmwareActivity. The current-network line is filled in onCreate and rewritten by
 * a connectivity receiver. That receiver is registered at the end of onCreate and unregistered in
 * onDestroy, so it lives as long as the activity.
 */
package com.dorvania.yicamera.activity.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.WifiAdmin;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

public class UserBrushConnectHotspotActivity extends SimpleBarRootActivity {
    private TextView currentWifiText;

    /**
     * Handles both buttons, whose listeners are set to this activity in onCreate; the branch is
     * chosen by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnWifiSw) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

        } else if (id == R.id.btnNext) {
            Intent intent = new Intent(this, UserBrushUpdateFirmwareActivity.class);
            startActivity(intent);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_brush_connect_hotspot);
        setTitle(R.string.update_connectCameraWiFi);
        hideBaseLine(true);
        setBackground(R.color.white);

        findView(R.id.btnNext).setOnClickListener(this);
        findView(R.id.btnWifiSw).setOnClickListener(this);
        TextView noteText = findView(R.id.tvNote);
        // String.format with no arguments still processes format syntax in the resource, so a
        // literal percent sign there must be written as %%.
        noteText.setText(Html.fromHtml(String.format(getString(R.string.other_connectOperate))));
        currentWifiText = findView(R.id.tvCurWifi);
        currentWifiText.setText(Html.fromHtml(String.format(getString(R.string.update_currentWiFi), getCurrentSsid())));
        registerNetworkReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterNetworkReceiver();
    }

    /**
     * Returns the SSID without surrounding quotes, or null when getWifiConnectState does not
     * report state 1.
     */
    private String getCurrentSsid() {
        WifiAdmin wifiAdmin = new WifiAdmin(this);
        // 1: connected to a wifi network
        if (1 == wifiAdmin.getWifiConnectState(this)) {
            String ssid = wifiAdmin.getSsid();
            // Quotes are stripped only when the value starts with a quote and has more than two
            // characters, so "Home" with its quotes becomes Home and a bare pair of quotes is
            // returned as is; the last character is dropped without being checked.
            if (ssid != null && ssid.startsWith("\"") && ssid.length() > 2)
                return ssid.substring(1, ssid.length() - 1);
            return ssid;
        } else
            return null;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update the
     * TextView directly.
     */
    private BroadcastReceiver wifiChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //系统发出的广播消息，不做过滤，每次网络状态改变都会进来刷新一次UI
            AntsLog.d("UserBrushConnectHotspotActivity", "onReceive network change");
            currentWifiText = findView(R.id.tvCurWifi);
            currentWifiText.setText(Html.fromHtml(String.format(getString(R.string.update_currentWiFi), getCurrentSsid())));
        }
    };

    private void registerNetworkReceiver() {
        AntsLog.d("UserBrushConnectHotspotActivity", "register mNetworkConnectChangeReceiver.");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(wifiChangeReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        AntsLog.d("UserBrushConnectHotspotActivity", "unregister mNetworkConnectChangeReceiver.");
        unregisterReceiver(wifiChangeReceiver);
    }
}
