/*
 * On each connectivity-change broadcast, asks CameraManagerProxy to check whether the Wi-Fi BSSID
 * has changed.
 */
package com.dorvania.yicamera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorvania.yicamera.base.CameraManagerProxy;
import com.syvolin.log.AntsLog;

/**
 * 描述：处理手机网络发生变化
 */
public class YiCommonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        AntsLog.d("YiCommonReceiver", " action: " + action);

        // Other actions are only logged.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            CameraManagerProxy.checkBssidChange(context);
        }

    }
}
