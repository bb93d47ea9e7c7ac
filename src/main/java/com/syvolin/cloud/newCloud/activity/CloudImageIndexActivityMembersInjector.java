/*
 * Writes three dependencies straight into fields of a CloudImageIndexActivity, one static setter
 * per field. The setters share no state and need no call order. Each assigns whatever it is given,
 * null included, with no checks.
 */
package com.syvolin.cloud.newCloud.activity;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.cloud.newCloud.download.CloudImageManager;


/**
 * Each static method stores one dependency in the activity field it assigns.
 */
public final class CloudImageIndexActivityMembersInjector {

    public static void injectImageRepository(CloudImageIndexActivity cloudImageIndexActivity, CloudImageManager imageRepository) {
        cloudImageIndexActivity.imageRepository = imageRepository;
    }

    public static void injectDeviceManager(CloudImageIndexActivity cloudImageIndexActivity, DeviceManager deviceManager) {
        cloudImageIndexActivity.deviceManager = deviceManager;
    }

    public static void injectUserSettings(CloudImageIndexActivity cloudImageIndexActivity, UserSettings userSettings) {
        cloudImageIndexActivity.userSettings = userSettings;
    }
}
