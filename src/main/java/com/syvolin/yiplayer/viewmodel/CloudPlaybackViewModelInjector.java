/*
 * Writes a user settings source and a device manager straight into a CloudPlaybackViewModel's
 * fields; each setter touches only its own field, so the two may run in either order.
 */
package com.syvolin.yiplayer.viewmodel;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;

/**
 * Static setters that assign dependencies into fields of CloudPlaybackViewModel.
 */
public final class CloudPlaybackViewModelInjector {
  /**
   * The argument is stored as given, with no check, so a null replaces whatever source the view
   * model held.
   */
  public static void injectUserSettings(CloudPlaybackViewModel instance, UserSettings userDataSource) {
    instance.userDataSource = userDataSource;
  }

  public static void injectDeviceManager(CloudPlaybackViewModel instance, DeviceManager deviceDataSource) {
    instance.deviceDataSource = deviceDataSource;
  }
}
