/*
 * Setters for JsBridgeApi's dependencies. Each method writes one argument straight into the
 * matching field of the given JsBridgeApi, with no null or repeat checks. A null argument leaves
 * that field null, and a later call replaces the earlier value.
 */
package com.syvolin.base.jsbridge;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.HttpEngine;

public final class BeanMembersInjector {
    public static void injectDeviceDataSource(JsBridgeApi jsBridgeApi, DeviceManager deviceDataSource) {
        jsBridgeApi.deviceDataSource = deviceDataSource;
    }

    public static void injectHttpEngine(JsBridgeApi jsBridgeApi, HttpEngine httpEngine) {
        jsBridgeApi.httpEngine = httpEngine;
    }

    public static void injectUserDataSource(JsBridgeApi jsBridgeApi, UserSettings userDataSource) {
        jsBridgeApi.userDataSource = userDataSource;
    }

    public static void injectYiStatistic(JsBridgeApi jsBridgeApi, DeviceBuilder yiStatistic) {
        jsBridgeApi.yiStatistic = yiStatistic;
    }
}
