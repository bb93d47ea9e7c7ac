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
    public static void injectListener(CloudController instance, AppParams appParams) {
        instance.appParams = appParams;
    }

    public static void injectCloudApi(CloudController instance, CloudRepository cloudApi) {
        instance.cloudService = cloudApi;
    }

    public static void injectStatus(CloudController instance, HttpEngine httpEngine) {
        instance.httpEngine = httpEngine;
    }

    public static void injectTitle(CloudController instance, String platform) {
        instance.platform = platform;
    }

    public static void injectInfo(CloudController instance, UserSettings userDataSource) {
        instance.userDataSource = userDataSource;
    }

    public static void injectState(CloudController instance, DeviceBuilder yiStatistic) {
        instance.yiStatistic = yiStatistic;
    }
}
