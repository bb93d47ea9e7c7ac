/*
 * Wraps BabyCamModule.provideBabyInfoManager as a Provider: get() first pulls a UserSettings from
 * sourceProvider, then hands it to the module, and the static helper rejects a null result with
 * the fixed message.
 */
package com.syvolin.babycam;

import com.syvolin.base.bean.UserSettings;

import app.inject.Preconditions;

import javax.inject.Provider;

public final class BabyCamModule_ProvideBabyInfoManagerFactory implements Provider<BabyInfoManager> {
  private final BabyCamModule module;

  private final Provider<UserSettings> sourceProvider;

  public BabyCamModule_ProvideBabyInfoManagerFactory(BabyCamModule module,
      Provider<UserSettings> sourceProvider) {
    this.module = module;
    this.sourceProvider = sourceProvider;
  }

  @Override
  public BabyInfoManager get() {
    // Settings are fetched on every get(), so each lookup uses the account user id current at that
    // moment rather than one captured when the factory was created.
    return provideBabyInfoManager(module, sourceProvider.get());
  }

  public static BabyCamModule_ProvideBabyInfoManagerFactory create(BabyCamModule module,
      Provider<UserSettings> sourceProvider) {
    return new BabyCamModule_ProvideBabyInfoManagerFactory(module, sourceProvider);
  }

  public static BabyInfoManager provideBabyInfoManager(BabyCamModule instance,
      UserSettings sourceProvider) {
    return Preconditions.requireNonNullWithMessage(instance.provideBabyInfoManager(sourceProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
