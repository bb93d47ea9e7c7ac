/*
 * Static injectors for a CloudVideoDownloadActivity, each assigning one dependency to one field
 * with no checks. Field names do not follow the parameter types: userInfoManager takes a
 * DeviceManager, deviceManager takes a UserSettings and statisticsManager a DeviceBuilder, so wire
 * them by type.
 */
package com.syvolin.cloud.newCloud.activity;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;


public final class CloudVideoDownloadActivityMembersInjector {
  public static void injectUserInfoManager(
      CloudVideoDownloadActivity cloudVideoDownloadActivity, DeviceManager userInfoManager) {
    cloudVideoDownloadActivity.userInfoManager = userInfoManager;
  }

  public static void injectDeviceManager(
      CloudVideoDownloadActivity cloudVideoDownloadActivity, UserSettings deviceManager) {
    cloudVideoDownloadActivity.deviceManager = deviceManager;
  }

  public static void injectStatisticsManager(
      CloudVideoDownloadActivity cloudVideoDownloadActivity, DeviceBuilder statisticsManager) {
    cloudVideoDownloadActivity.statisticsManager = statisticsManager;
  }
}
