/*
 * Supplies BabyVoiceManager by chaining two providers: sourceProvider yields UserSettings, and the
 * module turns it into the voice manager for that account's user id, checked by
 * requireNonNullWithMessage before it is returned.
 */
package com.syvolin.babycam;

import com.syvolin.babycam.voice.BabyVoiceManager;
import com.syvolin.base.bean.UserSettings;

import app.inject.Preconditions;

import javax.inject.Provider;

public final class BabyCamModule_ProvideBabyVoiceManagerFactory implements Provider<BabyVoiceManager> {
  private final BabyCamModule module;

  private final Provider<UserSettings> sourceProvider;

  public BabyCamModule_ProvideBabyVoiceManagerFactory(BabyCamModule module,
      Provider<UserSettings> sourceProvider) {
    this.module = module;
    this.sourceProvider = sourceProvider;
  }

  @Override
  public BabyVoiceManager get() {
    // Nothing is cached: each get() calls sourceProvider first, then the module with the settings
    // it returned.
    return provideBabyVoiceManager(module, sourceProvider.get());
  }

  public static BabyCamModule_ProvideBabyVoiceManagerFactory create(BabyCamModule module,
      Provider<UserSettings> sourceProvider) {
    return new BabyCamModule_ProvideBabyVoiceManagerFactory(module, sourceProvider);
  }

  public static BabyVoiceManager provideBabyVoiceManager(BabyCamModule instance,
      UserSettings sourceProvider) {
    return Preconditions.requireNonNullWithMessage(instance.provideBabyVoiceManager(sourceProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
