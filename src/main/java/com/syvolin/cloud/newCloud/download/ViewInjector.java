/*
 * Lets code outside CloudManager assign its package-visible dependency fields one at a time; no
 * order is enforced, each call overwrites any earlier value, and nothing rejects null.
 */
package com.syvolin.cloud.newCloud.download;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.AppParams;
import com.syvolin.base.di.HttpEngine;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;


/**
 * Each static method sets one CloudManager field directly.
 */
public final class ViewInjector {
    public static void injectAppParams(CloudManager instance, AppParams appParams) {
        instance.appParams = appParams;
    }

    /**
     * Sets cloudService, a different field from the cloudApi that CloudApiInjector sets on
     * CloudApiManager.
     */
    public static void injectCloudService(CloudManager instance, CloudRepository cloudService) {
        instance.cloudService = cloudService;
    }

    public static void injectHttpEngine(CloudManager instance, HttpEngine httpEngine) {
        instance.httpEngine = httpEngine;
    }

    /**
     * platform is a plain String, so any text, including an empty one, is stored as given.
     */
    public static void injectPlatform(CloudManager instance, String platform) {
        instance.platform = platform;
    }

    public static void injectUserDataSource(CloudManager instance, UserSettings userDataSource) {
        instance.userDataSource = userDataSource;
    }

    public static void injectYiStatistic(CloudManager instance, DeviceBuilder yiStatistic) {
        instance.yiStatistic = yiStatistic;
    }
}
