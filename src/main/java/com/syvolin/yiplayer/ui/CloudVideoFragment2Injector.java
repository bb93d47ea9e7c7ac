/*
 * Static setters that write a DeviceManager, a UserSettings and a DeviceBuilder into a
 * CloudVideoFragment2's deviceManager, regionInfo and analytics fields; each sets only its own
 * field, so call order does not matter.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;

public final class CloudVideoFragment2Injector {
  public static void injectUserInfo(CloudVideoFragment2 instance, DeviceManager userInfo) {
    instance.deviceManager = userInfo;
  }

  public static void injectDeviceInfo(CloudVideoFragment2 instance, UserSettings deviceInfo) {
    instance.regionInfo = deviceInfo;
  }

  public static void injectCloudInfo(CloudVideoFragment2 instance, DeviceBuilder cloudInfo) {
    instance.analytics = cloudInfo;
  }
}
