/*
 * Assigns a DeviceManager to deviceDataSource and a UserSettings to userDataSource on a given
 * ResponseMessageDialog, with one static method per field.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;


public final class ScreenFragmentMembersInjector {
  public static void injectConfig(ResponseMessageDialog instance, DeviceManager deviceManager) {
    instance.deviceDataSource = deviceManager;
  }


  public static void injectAccount(ResponseMessageDialog instance, UserSettings userSettings) {
    instance.userDataSource = userSettings;
  }
}
