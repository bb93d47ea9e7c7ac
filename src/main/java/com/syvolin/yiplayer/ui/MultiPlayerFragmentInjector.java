/*
 * Static setters that write a DeviceManager, a UserSettings and a DeviceBuilder into a
 * MultiPlayerFragment's deviceDataSource, userDataSource and yiStatistic fields; each assigns only
 * its own field, so call order does not matter.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;

public final class MultiPlayerFragmentInjector {
  public static void injectUserInfo(MultiPlayerFragment instance, DeviceManager userInfo) {
    instance.deviceDataSource = userInfo;
  }

  public static void injectDeviceInfo(MultiPlayerFragment instance, UserSettings deviceInfo) {
    instance.userDataSource = deviceInfo;
  }

  public static void injectCloudInfo(MultiPlayerFragment instance, DeviceBuilder cloudInfo) {
    instance.yiStatistic = cloudInfo;
  }
}
