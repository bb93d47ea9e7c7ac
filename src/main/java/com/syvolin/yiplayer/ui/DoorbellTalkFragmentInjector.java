/*
 * Static setter that stores a DeviceManager in a DoorbellTalkFragment's deviceStore field.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;

public final class DoorbellTalkFragmentInjector {
  public static void injectUserInfo(DoorbellTalkFragment instance, DeviceManager userInfo) {
    instance.deviceStore = userInfo;
  }
}
