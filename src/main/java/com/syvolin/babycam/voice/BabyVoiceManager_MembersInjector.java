/*
 * Fills BabyVoiceManager's database and userManager fields from two Providers, for Dagger field
 * injection. Nothing is fetched when the injector is created. Each injectMembers call then pulls
 * one value per provider, database first and then user settings, and writes the fields directly.
 */
package com.syvolin.babycam.voice;

import com.syvolin.babycam.IBabyDataBase;
import com.syvolin.base.bean.UserSettings;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyVoiceManager_MembersInjector implements MembersInjector<BabyVoiceManager> {
  private final Provider<IBabyDataBase> databaseProvider;

  private final Provider<UserSettings> userManagerProvider;

  public BabyVoiceManager_MembersInjector(Provider<IBabyDataBase> databaseProvider,
      Provider<UserSettings> userManagerProvider) {
    this.databaseProvider = databaseProvider;
    this.userManagerProvider = userManagerProvider;
  }

  public static MembersInjector<BabyVoiceManager> create(Provider<IBabyDataBase> databaseProvider,
      Provider<UserSettings> userManagerProvider) {
    return new BabyVoiceManager_MembersInjector(databaseProvider, userManagerProvider);
  }

  @Override
  public void injectMembers(BabyVoiceManager instance) {
    // Each get may build a new instance or return a shared one, depending on how that binding is
    // scoped.
    injectDatabase(instance, databaseProvider.get());
    injectUserManager(instance, userManagerProvider.get());
  }

  public static void injectDatabase(BabyVoiceManager instance, IBabyDataBase database) {
    instance.database = database;
  }

  public static void injectUserManager(BabyVoiceManager instance, UserSettings userManager) {
    instance.userManager = userManager;
  }
}
