/*
 * Static setters that write an E911Repository, a DeviceManager and AppParams straight into fields
 * of an EmergencyResponseActivity instance; each one sets a single field and checks nothing, so a
 * null argument is stored as null.
 */
package com.syvolin.cloud.e911.activity;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.di.AppParams;
import com.syvolin.cloud.e911.api.E911Repository;


public final class EmergencyResponseActivityInjector {
  public static void injectE911Service(EmergencyResponseActivity instance,
      E911Repository e911Service) {
    instance.e911Service = e911Service;
  }

  public static void injectDeviceDataSource(EmergencyResponseActivity instance,
      DeviceManager deviceDataSource) {
    instance.deviceDataSource = deviceDataSource;
  }

  public static void injectAppParams(EmergencyResponseActivity instance, AppParams appParams) {
    instance.appParams = appParams;
  }
}
