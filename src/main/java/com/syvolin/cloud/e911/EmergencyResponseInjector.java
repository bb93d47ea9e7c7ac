/*
 * Sets E911Manager fields directly, one value per static method, with no null checks. The field
 * names differ from what is passed: injectTitle stores the string in platform, and injectLocation
 * stores the DeviceBuilder in yiStatistic.
 */
package com.syvolin.cloud.e911;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.AppParams;
import com.syvolin.cloud.e911.api.E911Repository;


public final class EmergencyResponseInjector {
    public static void injectConfig(E911Manager instance, AppParams config) {
        instance.appParams = config;
    }

    public static void injectDevice(E911Manager instance, DeviceManager device) {
        instance.deviceDataSource = device;
    }

    public static void injectPresenter(E911Manager instance, E911Repository presenter) {
        instance.e911Service = presenter;
    }

    public static void injectTitle(E911Manager instance, String title) {
        instance.platform = title;
    }

    public static void injectInfo(E911Manager instance, UserSettings user) {
        instance.user = user;
    }

    public static void injectLocation(E911Manager instance, DeviceBuilder location) {
        instance.yiStatistic = location;
    }
}
