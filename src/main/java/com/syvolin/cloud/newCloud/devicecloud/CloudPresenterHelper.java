package com.syvolin.cloud.newCloud.devicecloud;

import com.syvolin.base.bean.DeviceManager;

/**
 * Static setter that writes DeviceCloudRepository's injected device source directly.
 */
public final class CloudPresenterHelper {
    public static void injectDeviceManager(DeviceCloudRepository instance, DeviceManager deviceManager) {
        instance.deviceDataSource = deviceManager;
    }
}
