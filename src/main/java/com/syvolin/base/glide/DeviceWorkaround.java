/*
 * Tells whether the device is a Huawei or Honor brand (matched in lowercase) on an SDK below M,
 * and supplies Glide a connectivity monitor whose start, stop and destroy callbacks all do
 * nothing.
 */
package com.syvolin.base.glide;

import android.content.Context;
import android.os.Build;

/**
 * 华为/荣耀 Android 6.0 以下机型使用空实现
 */
public class DeviceWorkaround implements com.bumptech.glide.manager.ConnectivityMonitorFactory {
    static boolean isHuawei() {
        String brand = Build.BRAND.toLowerCase();
        return brand.contains("huawei") || brand.contains("honor");
    }

    public static boolean needsWorkaround() {
        return isHuawei() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    @Override
    public com.bumptech.glide.manager.ConnectivityMonitor build(Context context, com.bumptech.glide.manager.ConnectivityMonitor.ConnectivityListener listener) {
        // The listener is never invoked, so Glide gets no connectivity change events from this
        // monitor.
        return new com.bumptech.glide.manager.ConnectivityMonitor() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onDestroy() {
            }
        };
    }
}
