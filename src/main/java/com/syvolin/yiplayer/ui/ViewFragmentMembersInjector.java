/*
 * Assigns a DeviceManager to deviceDataSource and a UserSettings to userDataSource on a given
 * DevicePickFragment, with one static method per field.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;


public final class ViewFragmentMembersInjector {

  public static void injectConfig(DevicePickFragment instance, DeviceManager deviceDataSource) {
    instance.deviceDataSource = deviceDataSource;
  }

  public static void injectAccount(DevicePickFragment instance, UserSettings userDataSource) {
    instance.userDataSource = userDataSource;
  }
}
