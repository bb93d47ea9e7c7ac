/*
 * Injects BabyReportFragment with a BabyInfoManager, a UserSettings and a DeviceManager, taking
 * one instance from each provider per injectMembers call and assigning them in that order. The
 * manager lands in the field mBabyInfoManager, hence the injectMBabyInfoManager name, while the
 * UserSettings goes into a field called userManager. Each static method writes one field directly
 * and can run alone; none of them checks for null, so a provider yielding null leaves that field
 * null.
 */
package com.syvolin.babycam;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyReportFragment_MembersInjector implements MembersInjector<BabyReportFragment> {
  private final Provider<BabyInfoManager> mBabyInfoManagerProvider;

  private final Provider<UserSettings> userManagerProvider;

  private final Provider<DeviceManager> deviceManagerProvider;

  public BabyReportFragment_MembersInjector(
      Provider<BabyInfoManager> mBabyInfoManagerProvider,
      Provider<UserSettings> userManagerProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    this.mBabyInfoManagerProvider = mBabyInfoManagerProvider;
    this.userManagerProvider = userManagerProvider;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static MembersInjector<BabyReportFragment> create(
      Provider<BabyInfoManager> mBabyInfoManagerProvider,
      Provider<UserSettings> userManagerProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    return new BabyReportFragment_MembersInjector(mBabyInfoManagerProvider, userManagerProvider, deviceManagerProvider);
  }

  @Override
  public void injectMembers(BabyReportFragment instance) {
    // If the first provider throws, the later two fields are left unset, since assignment happens
    // one field at a time.
    injectMBabyInfoManager(instance, mBabyInfoManagerProvider.get());
    injectUserManager(instance, userManagerProvider.get());
    injectDeviceManager(instance, deviceManagerProvider.get());
  }

  public static void injectMBabyInfoManager(BabyReportFragment instance,
      BabyInfoManager mBabyInfoManager) {
    instance.mBabyInfoManager = mBabyInfoManager;
  }

  public static void injectUserManager(BabyReportFragment instance, UserSettings userManager) {
    instance.userManager = userManager;
  }

  public static void injectDeviceManager(BabyReportFragment instance,
      DeviceManager deviceManager) {
    instance.deviceManager = deviceManager;
  }
}
