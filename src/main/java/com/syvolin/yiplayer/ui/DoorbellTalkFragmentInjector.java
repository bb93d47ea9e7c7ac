package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;
import e.a;

/**
 * Static setter for a field of DoorbellTalkFragment.
 */
public final class DoorbellTalkFragmentInjector implements a<DoorbellTalkFragment> {
  /**
   * Sets the field deviceStore.
   */
  public static void injectUserInfo(DoorbellTalkFragment instance, DeviceManager userInfo) {
    instance.deviceStore = userInfo;
  }
}
