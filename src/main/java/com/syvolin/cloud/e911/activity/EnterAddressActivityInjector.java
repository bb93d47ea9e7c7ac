/*
 * Static setters that write a repository, a DeviceBuilder and a DeviceManager straight into fields
 * of an EnterAddressActivity instance, one field per method, with no checks on the arguments.
 */
package com.syvolin.cloud.e911.activity;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.cloud.e911.api.E911Repository;


public final class EnterAddressActivityInjector {
  public static void injectE911Service(EnterAddressActivity instance, E911Repository e911Service) {
    instance.e911Service = e911Service;
  }

  public static void injectYiStatistic(EnterAddressActivity instance, DeviceBuilder yiStatistic) {
    instance.yiStatistic = yiStatistic;
  }

  /**
   * The argument goes into the deviceManager field, whatever the method name says.
   */
  public static void injectHelper(EnterAddressActivity instance, DeviceManager helper) {
    instance.deviceManager = helper;
  }
}
