/*
 * Static setter that stores a DeviceManager in a DoorbellTalkActivity's deviceManager field.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;

public final class DoorbellTalkActivityInjector {
  public static void injectUserInfo(DoorbellTalkActivity instance, DeviceManager userInfo) {
    instance.deviceManager = userInfo;
  }
}
