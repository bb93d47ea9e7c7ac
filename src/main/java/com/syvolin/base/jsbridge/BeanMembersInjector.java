package com.syvolin.base.jsbridge;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.HttpEngine;

public final class BeanMembersInjector {
    public static void injectConfig(JsBridgeApi jsBridgeApi, DeviceManager deviceDataSource) {
        jsBridgeApi.deviceDataSource = deviceDataSource;
    }

    public static void injectClient(JsBridgeApi jsBridgeApi, HttpEngine httpEngine) {
        jsBridgeApi.httpEngine = httpEngine;
    }

    public static void injectSession(JsBridgeApi jsBridgeApi, UserSettings userDataSource) {
        jsBridgeApi.userDataSource = userDataSource;
    }

    public static void injectUser(JsBridgeApi jsBridgeApi, DeviceBuilder yiStatistic) {
        jsBridgeApi.yiStatistic = yiStatistic;
    }
}
