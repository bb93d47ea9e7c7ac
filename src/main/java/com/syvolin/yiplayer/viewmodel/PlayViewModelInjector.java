package com.syvolin.yiplayer.viewmodel;

import com.syvolin.base.bean.DeviceManager;

/**
 * Static setter that assigns the device manager into PlayViewModel.
 */
public final class PlayViewModelInjector {
  /**
   * Sets the field deviceDataSource.
   */
  public static void injectDeviceManager(PlayViewModel instance, DeviceManager deviceDataSource) {
    instance.deviceDataSource = deviceDataSource;
  }
}
