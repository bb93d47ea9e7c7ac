/*
 * Two static setters that store a DeviceBuilder and AppParams directly into fields of a
 * MoreInformationActivity, with no checks on either argument.
 */
package com.syvolin.cloud.e911.activity;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.di.AppParams;


public final class MoreInformationActivityInjector {
  public static void injectYiStatistic(MoreInformationActivity instance, DeviceBuilder yiStatistic) {
    instance.yiStatistic = yiStatistic;
  }

  public static void injectAppParams(MoreInformationActivity instance, AppParams appParams) {
    instance.appParams = appParams;
  }
}
