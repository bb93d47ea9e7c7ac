/*
 * Injects BabyInfoManager's three dependencies after the object exists: injectMembers pulls the
 * database, the UserSettings and the DeviceManager from their providers and writes them in that
 * order into the fields database, userManager and deviceManager. Until injectMembers runs on an
 * instance, those fields keep whatever values they had, so code that uses them must run after
 * injection.
 */
package com.syvolin.babycam;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyInfoManager_MembersInjector implements MembersInjector<BabyInfoManager> {
  private final Provider<IBabyDataBase> databaseProvider;

  private final Provider<UserSettings> userManagerProvider;

  private final Provider<DeviceManager> deviceManagerProvider;

  public BabyInfoManager_MembersInjector(Provider<IBabyDataBase> databaseProvider,
      Provider<UserSettings> userManagerProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    this.databaseProvider = databaseProvider;
    this.userManagerProvider = userManagerProvider;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static MembersInjector<BabyInfoManager> create(
      Provider<IBabyDataBase> databaseProvider, Provider<UserSettings> userManagerProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    return new BabyInfoManager_MembersInjector(databaseProvider, userManagerProvider, deviceManagerProvider);
  }

  @Override
  public void injectMembers(BabyInfoManager instance) {
    // Each provider is asked once per injectMembers call; injecting the same instance twice asks
    // again and overwrites all three fields.
    injectDatabase(instance, databaseProvider.get());
    injectUserManager(instance, userManagerProvider.get());
    injectDeviceManager(instance, deviceManagerProvider.get());
  }

  public static void injectDatabase(BabyInfoManager instance, IBabyDataBase database) {
    instance.database = database;
  }

  public static void injectUserManager(BabyInfoManager instance, UserSettings userManager) {
    instance.userManager = userManager;
  }

  public static void injectDeviceManager(BabyInfoManager instance,
      DeviceManager deviceManager) {
    instance.deviceManager = deviceManager;
  }
}
