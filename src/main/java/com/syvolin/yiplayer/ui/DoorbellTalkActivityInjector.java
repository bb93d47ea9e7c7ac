package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;
import e.a;

/**
 * Static setter for a field of DoorbellTalkActivity.
 */
public final class DoorbellTalkActivityInjector implements a<DoorbellTalkActivity> {
  /**
   * Sets the field deviceManager.
   */
  public static void injectUserInfo(DoorbellTalkActivity instance, DeviceManager userInfo) {
    instance.deviceManager = userInfo;
  }
}
