/*
 * Assigns a DeviceManager to the deviceDataSource field of a given SdcardFragment.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;


public final class ItemFragmentMembersInjector {
  public static void injectConfig(SdcardFragment instance, DeviceManager deviceDataSource) {
    instance.deviceDataSource = deviceDataSource;
  }
}
