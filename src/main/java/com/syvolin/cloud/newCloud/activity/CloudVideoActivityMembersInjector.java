package com.syvolin.cloud.newCloud.activity;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.di.AppParams;


/**
 * Each static method stores one dependency in the activity field exactly as passed, so a null
 * argument leaves that field null.
 */
public final class CloudVideoActivityMembersInjector {
  public static void injectCField(CloudVideoActivity cloudVideoActivity, AppParams appParams) {
    cloudVideoActivity.appParams = appParams;
  }

  public static void injectBField(
      CloudVideoActivity cloudVideoActivity, DeviceManager deviceManager) {
    cloudVideoActivity.deviceManager = deviceManager;
  }
}
