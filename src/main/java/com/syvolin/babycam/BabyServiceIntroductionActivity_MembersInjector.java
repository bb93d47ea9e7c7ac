/*
 * Copies a DeviceManager into BabyServiceIntroductionActivity's deviceManager field. injectMembers
 * asks the stored Provider for a value on each call, while the static injectDeviceManager lets a
 * component assign a value it already resolved, as DaggerBabyCamComponent does.
 */
package com.syvolin.babycam;

import com.syvolin.base.bean.DeviceManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BabyServiceIntroductionActivity_MembersInjector implements MembersInjector<BabyServiceIntroductionActivity> {
  private final Provider<DeviceManager> deviceManagerProvider;

  public BabyServiceIntroductionActivity_MembersInjector(
      Provider<DeviceManager> deviceManagerProvider) {
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static MembersInjector<BabyServiceIntroductionActivity> create(
      Provider<DeviceManager> deviceManagerProvider) {
    return new BabyServiceIntroductionActivity_MembersInjector(deviceManagerProvider);
  }

  @Override
  public void injectMembers(BabyServiceIntroductionActivity instance) {
    injectDeviceManager(instance, deviceManagerProvider.get());
  }

  public static void injectDeviceManager(BabyServiceIntroductionActivity instance,
      DeviceManager deviceManager) {
    // The field is written directly, so it has to stay visible within this package.
    instance.deviceManager = deviceManager;
  }
}
