package com.syvolin.yiplayer.ui;

import com.syvolin.base.bean.DeviceManager;

import e.a;

/**
 * Writes deviceDataSource directly, so that field must stay package-visible.
 */
public final class ItemFragmentMembersInjector implements a<SdcardFragment> {
  public static void injectConfig(SdcardFragment instance, DeviceManager deviceDataSource) {
    instance.deviceDataSource = deviceDataSource;
  }
}
