/*
 * Static setters that store a DeviceManager, an E911Repository and a DeviceBuilder directly into
 * fields of a SelectDeviceActivity; each writes one field, checks nothing and does not depend on
 * the others, so they can run in any order.
 */
package com.syvolin.cloud.e911.activity;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.cloud.e911.api.E911Repository;


public final class SelectDeviceActivityInjector {
  public static void injectDeviceDataSource(SelectDeviceActivity instance,
      DeviceManager deviceDataSource) {
    instance.deviceDataSource = deviceDataSource;
  }

  public static void injectE911Service(SelectDeviceActivity instance, E911Repository e911Service) {
    instance.e911Service = e911Service;
  }

  public static void injectYiStatistic(SelectDeviceActivity instance, DeviceBuilder yiStatistic) {
    instance.yiStatistic = yiStatistic;
  }
}
