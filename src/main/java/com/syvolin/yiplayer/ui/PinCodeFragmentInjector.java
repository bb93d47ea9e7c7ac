/*
 * Static setter that stores a DeviceManager in a PinCodeFragment's deviceDataSource field.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;

public final class PinCodeFragmentInjector {
  public static void injectUserInfo(PinCodeFragment instance, DeviceManager userInfo) {
    instance.deviceDataSource = userInfo;
  }
}
