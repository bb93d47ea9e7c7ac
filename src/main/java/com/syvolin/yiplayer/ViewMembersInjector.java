/*
 * Static setters that store an HttpEngine in a P2PPlayer's serverConfig field and a UserSettings
 * in its deviceSettings field.
 */
package com.syvolin.yiplayer;

import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.HttpEngine;


public final class ViewMembersInjector {
  public static void injectResourceManager(P2PPlayer instance, HttpEngine resourceManager) {
    instance.serverConfig = resourceManager;
  }

  public static void injectFrameInfo(P2PPlayer instance, UserSettings frameInfo) {
    instance.deviceSettings = frameInfo;
  }
}
