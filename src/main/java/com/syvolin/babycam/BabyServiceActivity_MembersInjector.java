package com.syvolin.babycam;

import com.syvolin.base.bean.DeviceManager;

import e.a;

/**
 * Sets babyInfoManager, then deviceManager. Each provider is queried once per injectMembers call,
 * so reinjecting replaces both fields.
 */
public final class BabyServiceActivity_MembersInjector implements a<BabyServiceActivity> {
  private final f.a.a<BabyInfoManager> babyInfoManagerProvider;

  private final f.a.a<DeviceManager> deviceManagerProvider;

  public BabyServiceActivity_MembersInjector(
      f.a.a<BabyInfoManager> babyInfoManagerProvider,
      f.a.a<DeviceManager> deviceManagerProvider) {
    this.babyInfoManagerProvider = babyInfoManagerProvider;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static a<BabyServiceActivity> create(
      f.a.a<BabyInfoManager> babyInfoManagerProvider,
      f.a.a<DeviceManager> deviceManagerProvider) {
    return new BabyServiceActivity_MembersInjector(babyInfoManagerProvider, deviceManagerProvider);
  }

  @Override
  public void injectMembers(BabyServiceActivity instance) {
    // If deviceManagerProvider throws, babyInfoManager has already been assigned.
    injectBabyInfoManager(instance, babyInfoManagerProvider.get());
    injectDeviceManager(instance, deviceManagerProvider.get());
  }

  public static void injectBabyInfoManager(BabyServiceActivity instance,
      BabyInfoManager babyInfoManager) {
    instance.babyInfoManager = babyInfoManager;
  }

  public static void injectDeviceManager(BabyServiceActivity instance,
      DeviceManager deviceManager) {
    instance.deviceManager = deviceManager;
  }
}
