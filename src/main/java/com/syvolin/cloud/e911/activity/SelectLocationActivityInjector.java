/*
 * Two static setters that store an E911Repository and a DeviceBuilder directly into fields of a
 * SelectLocationActivity, with no checks on either argument.
 */
package com.syvolin.cloud.e911.activity;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.cloud.e911.api.E911Repository;


public final class SelectLocationActivityInjector {
  public static void injectE911Service(SelectLocationActivity instance, E911Repository e911Service) {
    instance.e911Service = e911Service;
  }

  public static void injectYiStatistic(SelectLocationActivity instance, DeviceBuilder yiStatistic) {
    instance.yiStatistic = yiStatistic;
  }
}
