package com.syvolin.base.h5;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.HttpEngine;

public final class H5ActivityMembersInjector {
    public static void injectConfig(H5Activity h5Activity, DeviceManager deviceDataSource) {
        h5Activity.deviceDataSource = deviceDataSource;
    }

    public static void injectClient(H5Activity h5Activity, HttpEngine httpEngine) {
        h5Activity.httpEngine = httpEngine;
    }

    public static void injectSession(H5Activity h5Activity, UserSettings userDataSource) {
        h5Activity.userDataSource = userDataSource;
    }

    public static void injectUser(H5Activity h5Activity, DeviceBuilder yiStatistic) {
        h5Activity.yiStatistic = yiStatistic;
    }
}
