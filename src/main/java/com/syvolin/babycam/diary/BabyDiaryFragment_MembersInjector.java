/*
 * Injects a BabyInfoManager, UserSettings and a DeviceManager into a BabyDiaryFragment. Unlike the
 * sibling injectors, injectMembers writes the three fields directly instead of going through the
 * static inject methods. Each static method performs one of those same assignments on its own.
 */
package com.syvolin.babycam.diary;

import com.syvolin.babycam.BabyInfoManager;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyDiaryFragment_MembersInjector implements MembersInjector<BabyDiaryFragment> {
  private final Provider<BabyInfoManager> mBabyInfoManagerProvider;

  private final Provider<UserSettings> userManagerProvider;

  private final Provider<DeviceManager> deviceManagerProvider;

  public BabyDiaryFragment_MembersInjector(Provider<BabyInfoManager> mBabyInfoManagerProvider, Provider<UserSettings> userManagerProvider, Provider<DeviceManager> deviceManagerProvider) {
    this.mBabyInfoManagerProvider = mBabyInfoManagerProvider;
    this.userManagerProvider = userManagerProvider;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static MembersInjector<BabyDiaryFragment> create(Provider<BabyInfoManager> mBabyInfoManagerProvider, Provider<UserSettings> userManagerProvider, Provider<DeviceManager> deviceManagerProvider) {
    return new BabyDiaryFragment_MembersInjector(mBabyInfoManagerProvider, userManagerProvider, deviceManagerProvider);
  }

  /**
   * Calls each provider's get once, in field order, and assigns the result straight to the
   * fragment. A throwing provider leaves the later fields unset.
   */
  @Override
  public void injectMembers(BabyDiaryFragment instance) {
    instance.mBabyInfoManager = mBabyInfoManagerProvider.get();
    instance.userManager = userManagerProvider.get();
    instance.deviceManager = deviceManagerProvider.get();
  }

  /**
   * Does the same assignment as the first line of injectMembers, without needing an injector
   * instance. A null value is stored as given.
   */
  public static void injectMBabyInfoManager(BabyDiaryFragment instance, BabyInfoManager mBabyInfoManager) {
    instance.mBabyInfoManager = mBabyInfoManager;
  }

  public static void injectUserManager(BabyDiaryFragment instance, UserSettings userManager) {
    instance.userManager = userManager;
  }

  public static void injectDeviceManager(BabyDiaryFragment instance, DeviceManager deviceManager) {
    instance.deviceManager = deviceManager;
  }
}
