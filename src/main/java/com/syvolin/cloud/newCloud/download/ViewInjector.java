package com.syvolin.cloud.newCloud.download;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.AppParams;
import com.syvolin.base.di.HttpEngine;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;


/**
 * Each static method sets one CloudController field directly. Go by the field on the left of each
 * assignment, not by the method name.
 */
public final class ViewInjector {
    public static void injectListener(CloudManager instance, AppParams appParams) {
        instance.appParams = appParams;
    }

    public static void injectCloudApi(CloudManager instance, CloudRepository cloudApi) {
        instance.cloudService = cloudApi;
    }

    public static void injectStatus(CloudManager instance, HttpEngine httpEngine) {
        instance.httpEngine = httpEngine;
    }

    public static void injectTitle(CloudManager instance, String platform) {
        instance.platform = platform;
    }

    public static void injectInfo(CloudManager instance, UserSettings userDataSource) {
        instance.userDataSource = userDataSource;
    }

    public static void injectState(CloudManager instance, DeviceBuilder yiStatistic) {
        instance.yiStatistic = yiStatistic;
    }
}
