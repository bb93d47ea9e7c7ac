/*
 * Gives a BabyServiceActivity its BabyInfoManager and DeviceManager: injectMembers requests one of
 * each from the providers bound by create() and writes them into the activity's fields through the
 * two static methods. Direct field assignment means both fields need at least package access, and
 * calling injectMembers again replaces both with fresh provider results.
 */
package com.syvolin.babycam;

import com.syvolin.base.bean.DeviceManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyServiceActivity_MembersInjector implements MembersInjector<BabyServiceActivity> {
  private final Provider<BabyInfoManager> babyInfoManagerProvider;

  private final Provider<DeviceManager> deviceManagerProvider;

  public BabyServiceActivity_MembersInjector(
      Provider<BabyInfoManager> babyInfoManagerProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    this.babyInfoManagerProvider = babyInfoManagerProvider;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static MembersInjector<BabyServiceActivity> create(
      Provider<BabyInfoManager> babyInfoManagerProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    return new BabyServiceActivity_MembersInjector(babyInfoManagerProvider, deviceManagerProvider);
  }

  @Override
  public void injectMembers(BabyServiceActivity instance) {
    injectBabyInfoManager(instance, babyInfoManagerProvider.get());
    // Runs after the manager is assigned, so a failure from deviceManagerProvider leaves
    // babyInfoManager already set.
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
