/*
 * Setters for H5Activity's dependencies. Each method writes one argument straight into the
 * matching field of the given H5Activity, with no null or repeat checks. A null argument leaves
 * that field null, and a second call replaces the first value.
 */
package com.syvolin.base.h5;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.HttpEngine;

public final class H5ActivityMembersInjector {
    public static void injectDeviceDataSource(H5Activity h5Activity, DeviceManager deviceDataSource) {
        h5Activity.deviceDataSource = deviceDataSource;
    }

    public static void injectHttpEngine(H5Activity h5Activity, HttpEngine httpEngine) {
        h5Activity.httpEngine = httpEngine;
    }

    public static void injectUserDataSource(H5Activity h5Activity, UserSettings userDataSource) {
        h5Activity.userDataSource = userDataSource;
    }

    public static void injectYiStatistic(H5Activity h5Activity, DeviceBuilder yiStatistic) {
        h5Activity.yiStatistic = yiStatistic;
    }
}
