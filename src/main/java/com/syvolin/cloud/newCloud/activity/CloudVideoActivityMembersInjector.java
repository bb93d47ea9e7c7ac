/*
 * Static injectors that assign an AppParams and a DeviceManager to the matching fields of a
 * CloudVideoActivity; each writes a single field and neither depends on the other being called
 * first.
 */
package com.syvolin.cloud.newCloud.activity;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.di.AppParams;


public final class CloudVideoActivityMembersInjector {
  public static void injectAppParams(CloudVideoActivity cloudVideoActivity, AppParams appParams) {
    cloudVideoActivity.appParams = appParams;
  }

  public static void injectDeviceManager(
      CloudVideoActivity cloudVideoActivity, DeviceManager deviceManager) {
    cloudVideoActivity.deviceManager = deviceManager;
  }
}
