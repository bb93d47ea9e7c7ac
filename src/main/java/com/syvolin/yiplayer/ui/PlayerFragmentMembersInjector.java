/*
 * Sets three fields of a given PlayerFragment from supplied values, one static method each: a
 * DeviceManager into deviceDataSource, a UserSettings into userDataSource and a DeviceBuilder into
 * deviceInfo, with nothing checked.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;


public final class PlayerFragmentMembersInjector {

  public static void injectConfig(PlayerFragment instance, DeviceManager deviceDataSource) {
    instance.deviceDataSource = deviceDataSource;
  }

  public static void injectAccount(PlayerFragment instance, UserSettings userDataSource) {
    instance.userDataSource = userDataSource;
  }

  public static void injectDevice(PlayerFragment instance, DeviceBuilder deviceInfo) {
    instance.deviceInfo = deviceInfo;
  }
}
