package com.syvolin.cloud.newCloud.activity;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.cloud.newCloud.download.CloudImageManager;


/**
 * Each static method stores one dependency in the activity field it assigns. The method and
 * parameter names do not match those fields, so go by the assignment.
 */
public final class CloudImageIndexActivityMembersInjector {

    public static void injectCloudRepository(CloudImageIndexActivity cloudImageIndexActivity, CloudImageManager cloudRepository) {
        cloudImageIndexActivity.imageRepository = cloudRepository;
    }

    public static void injectUserInfoManager(CloudImageIndexActivity cloudImageIndexActivity, DeviceManager userInfoManager) {
        cloudImageIndexActivity.deviceManager = userInfoManager;
    }

    public static void injectDeviceManager(CloudImageIndexActivity cloudImageIndexActivity, UserSettings deviceManager) {
        cloudImageIndexActivity.timeZone = deviceManager;
    }
}
