/*
 * Assigns values to three fields of a given PlaybackFragment, one static method each: a
 * DeviceManager to deviceDataSource, a UserSettings to userDataSource and a DeviceBuilder to
 * yiStatistic, with no checks on the values.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;


public final class PlaybackControllerMembersInjector {

  public static void injectConfig(PlaybackFragment instance, DeviceManager deviceDataSource) {
    instance.deviceDataSource = deviceDataSource;
  }

  public static void injectAccount(PlaybackFragment instance, UserSettings userDataSource) {
    instance.userDataSource = userDataSource;
  }

  public static void injectDevice(PlaybackFragment instance, DeviceBuilder yiStatistic) {
    instance.yiStatistic = yiStatistic;
  }
}
