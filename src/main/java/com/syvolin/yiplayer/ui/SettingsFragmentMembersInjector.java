/*
 * Assigns a DeviceManager to deviceRepository and a DeviceBuilder to statisticHelper on a given
 * SinglePlayerFragment, with one static method per field.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;


public final class SettingsFragmentMembersInjector {
  public static void injectConfig(SinglePlayerFragment instance, DeviceManager deviceRepository) {
    instance.deviceRepository = deviceRepository;
  }


  public static void injectDevice(SinglePlayerFragment instance, DeviceBuilder statisticHelper) {
    instance.statisticHelper = statisticHelper;
  }
}
