/*
 * Static setters that store seven dependencies into package-visible fields of a
 * CloudVideoFragment, one dependency per method. Each method only assigns its own argument, so a
 * field stays unset until its setter runs, and calling a setter again replaces the earlier value.
 * The setters do not depend on each other, so their order does not matter.
 */
package com.syvolin.cloud.newCloud.fragment;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.AppParams;
import com.syvolin.base.di.HttpEngine;
import com.syvolin.cloud.newCloud.download.CloudImageManager;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;


public final class CloudVideoFragmentMembersInjector {
    public static void injectAppParams(CloudVideoFragment cloudVideoFragment, AppParams appParams) {
        cloudVideoFragment.appParams = appParams;
    }

    public static void injectCloudImageManager(CloudVideoFragment cloudVideoFragment, CloudImageManager cloudImageManager) {
        cloudVideoFragment.cloudImageManager = cloudImageManager;
    }

    public static void injectCloudRepository(CloudVideoFragment cloudVideoFragment, CloudRepository cloudRepository) {
        cloudVideoFragment.cloudRepository = cloudRepository;
    }

    public static void injectDeviceManager(CloudVideoFragment cloudVideoFragment, DeviceManager deviceManager) {
        cloudVideoFragment.deviceManager = deviceManager;
    }

    /**
     * The HttpEngine argument is stored in the field named appConfig.
     */
    public static void injectAppConfig(CloudVideoFragment cloudVideoFragment, HttpEngine httpEngine) {
        cloudVideoFragment.appConfig = httpEngine;
    }

    public static void injectUserSettings(CloudVideoFragment cloudVideoFragment, UserSettings userSettings) {
        cloudVideoFragment.userSettings = userSettings;
    }

    /**
     * The DeviceBuilder argument is stored in the field named statsReporter.
     */
    public static void injectStatsReporter(CloudVideoFragment cloudVideoFragment, DeviceBuilder deviceBuilder) {
        cloudVideoFragment.statsReporter = deviceBuilder;
    }
}
