package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;
import e.a;

/**
 * Static setter for a field of PinCodeFragment.
 */
public final class PinCodeFragmentInjector implements a<PinCodeFragment> {
  /**
   * Sets the field deviceDataSource.
   */
  public static void injectUserInfo(PinCodeFragment instance, DeviceManager userInfo) {
    instance.deviceDataSource = userInfo;
  }
}
