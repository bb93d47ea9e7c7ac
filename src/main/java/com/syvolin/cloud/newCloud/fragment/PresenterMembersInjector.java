package com.syvolin.cloud.newCloud.fragment;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.http.ServerInfo;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;


/**
 * Static setters for CloudMyFragment's injected fields. Each one assigns a field directly, so
 * those fields must stay non-private. The parameters are named cloudVideoFragment, but the target
 * is CloudMyFragment.
 */
public final class PresenterMembersInjector {
    public static void injectCloudPresenter(CloudMyFragment cloudVideoFragment, CloudRepository cloudPresenter) {
        cloudVideoFragment.cloudPresenter = cloudPresenter;
    }

    public static void injectDeviceManager(CloudMyFragment cloudVideoFragment, DeviceManager deviceManager) {
        cloudVideoFragment.deviceManager = deviceManager;
    }

    public static void injectBrandName(CloudMyFragment cloudVideoFragment, String brandName) {
        cloudVideoFragment.brandName = brandName;
    }

    public static void injectServerInfo(CloudMyFragment cloudVideoFragment, ServerInfo serverInfo) {
        cloudVideoFragment.serverInfo = serverInfo;
    }

    public static void injectTracker(CloudMyFragment cloudVideoFragment, DeviceBuilder deviceBuilder) {
        cloudVideoFragment.tracker = deviceBuilder;
    }
}
