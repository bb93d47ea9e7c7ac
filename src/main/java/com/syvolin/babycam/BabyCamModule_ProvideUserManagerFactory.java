/*
 * Provides UserManager by taking a UserSettings from sourceProvider and passing it to the module,
 * which builds a new UserManager around it on each call; the result goes through
 * requireNonNullWithMessage.
 */
package com.syvolin.babycam;

import com.syvolin.base.bean.UserSettings;

import app.inject.Preconditions;

import javax.inject.Provider;

public final class BabyCamModule_ProvideUserManagerFactory implements Provider<UserManager> {
  private final BabyCamModule module;

  private final Provider<UserSettings> sourceProvider;

  public BabyCamModule_ProvideUserManagerFactory(BabyCamModule module,
      Provider<UserSettings> sourceProvider) {
    this.module = module;
    this.sourceProvider = sourceProvider;
  }

  @Override
  public UserManager get() {
    // Because provideUserManager constructs a fresh object, two get() calls yield two distinct
    // UserManager instances unless a caller keeps the first.
    return provideUserManager(module, sourceProvider.get());
  }

  public static BabyCamModule_ProvideUserManagerFactory create(BabyCamModule module,
      Provider<UserSettings> sourceProvider) {
    return new BabyCamModule_ProvideUserManagerFactory(module, sourceProvider);
  }

  public static UserManager provideUserManager(BabyCamModule instance, UserSettings sourceProvider) {
    return Preconditions.requireNonNullWithMessage(instance.provideUserManager(sourceProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
