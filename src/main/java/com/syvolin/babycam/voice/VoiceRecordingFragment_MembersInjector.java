/*
 * Injects a BabyVoiceManager and UserSettings into VoiceRecordingFragment's fields, for Dagger
 * field injection. The create factory and the constructor only store the two Providers. Nothing is
 * fetched until injectMembers runs, which pulls one value from each provider and assigns them, the
 * manager first. The static inject methods let a component assign a single field when it already
 * holds the value.
 */
package com.syvolin.babycam.voice;

import com.syvolin.base.bean.UserSettings;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class VoiceRecordingFragment_MembersInjector implements MembersInjector<VoiceRecordingFragment> {
  private final Provider<BabyVoiceManager> babyVoiceManagerProvider;

  private final Provider<UserSettings> userManagerProvider;

  public VoiceRecordingFragment_MembersInjector(
      Provider<BabyVoiceManager> babyVoiceManagerProvider,
      Provider<UserSettings> userManagerProvider) {
    this.babyVoiceManagerProvider = babyVoiceManagerProvider;
    this.userManagerProvider = userManagerProvider;
  }

  public static MembersInjector<VoiceRecordingFragment> create(
      Provider<BabyVoiceManager> babyVoiceManagerProvider,
      Provider<UserSettings> userManagerProvider) {
    return new VoiceRecordingFragment_MembersInjector(babyVoiceManagerProvider, userManagerProvider);
  }

  @Override
  public void injectMembers(VoiceRecordingFragment instance) {
    injectBabyVoiceManager(instance, babyVoiceManagerProvider.get());
    injectUserManager(instance, userManagerProvider.get());
  }

  public static void injectBabyVoiceManager(VoiceRecordingFragment instance,
      BabyVoiceManager babyVoiceManager) {
    // The field is written directly, so it must be reachable from this package.
    instance.babyVoiceManager = babyVoiceManager;
  }

  public static void injectUserManager(VoiceRecordingFragment instance, UserSettings userManager) {
    instance.userManager = userManager;
  }
}
