/*
 * Static setters that store five dependencies into package-visible fields of a CloudMyFragment,
 * and each one assigns only its own argument. The CloudRepository goes into the field named
 * cloudPresenter, and the DeviceBuilder goes into the field named tracker. The setters do not
 * depend on each other, and a setter called twice keeps the last value.
 */
package com.syvolin.cloud.newCloud.fragment;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.http.ServerInfo;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;


public final class PresenterMembersInjector {
    public static void injectCloudPresenter(CloudMyFragment cloudMyFragment, CloudRepository cloudPresenter) {
        cloudMyFragment.cloudPresenter = cloudPresenter;
    }

    public static void injectDeviceManager(CloudMyFragment cloudMyFragment, DeviceManager deviceManager) {
        cloudMyFragment.deviceManager = deviceManager;
    }

    public static void injectBrandName(CloudMyFragment cloudMyFragment, String brandName) {
        cloudMyFragment.brandName = brandName;
    }

    public static void injectServerInfo(CloudMyFragment cloudMyFragment, ServerInfo serverInfo) {
        cloudMyFragment.serverInfo = serverInfo;
    }

    public static void injectTracker(CloudMyFragment cloudMyFragment, DeviceBuilder deviceBuilder) {
        cloudMyFragment.tracker = deviceBuilder;
    }
}
