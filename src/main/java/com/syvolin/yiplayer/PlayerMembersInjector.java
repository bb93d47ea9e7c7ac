/*
 * Static setters that store a UserSettings in an HlsPlayer's regionInfo field and a DeviceManager
 * in its deviceProvider field.
 */
package com.syvolin.yiplayer;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;


public final class PlayerMembersInjector {
  public static void injectFrameInfo(HlsPlayer instance, UserSettings frameInfo) {
    instance.regionInfo = frameInfo;
  }

  public static void injectBaseInfo(HlsPlayer instance, DeviceManager baseInfo) {
    instance.deviceProvider = baseInfo;
  }
}
