/*
 * Sets the userInfo field of a given PlayerMessageFragment to a DeviceManager and its deviceInfo
 * field to a UserSettings, each by plain assignment.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;


public final class PlayerMessageFragmentMembersInjector {

  public static void injectConfig(PlayerMessageFragment instance, DeviceManager userInfo) {
    instance.userInfo = userInfo;
  }

  public static void injectAccount(PlayerMessageFragment instance, UserSettings deviceInfo) {
    instance.deviceInfo = deviceInfo;
  }
}
