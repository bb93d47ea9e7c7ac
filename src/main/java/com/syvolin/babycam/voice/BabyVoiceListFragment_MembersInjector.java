/*
 * Sets BabyVoiceListFragment's babyVoiceManager field from a Provider, for Dagger field injection.
 * injectMembers asks the provider for a value on each call, so whether fragments share one manager
 * depends on the provider's binding scope. The static inject method lets a component assign the
 * field directly.
 */
package com.syvolin.babycam.voice;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyVoiceListFragment_MembersInjector implements MembersInjector<BabyVoiceListFragment> {
  private final Provider<BabyVoiceManager> babyVoiceManagerProvider;

  public BabyVoiceListFragment_MembersInjector(
      Provider<BabyVoiceManager> babyVoiceManagerProvider) {
    this.babyVoiceManagerProvider = babyVoiceManagerProvider;
  }

  public static MembersInjector<BabyVoiceListFragment> create(
      Provider<BabyVoiceManager> babyVoiceManagerProvider) {
    return new BabyVoiceListFragment_MembersInjector(babyVoiceManagerProvider);
  }

  @Override
  public void injectMembers(BabyVoiceListFragment instance) {
    injectBabyVoiceManager(instance, babyVoiceManagerProvider.get());
  }

  public static void injectBabyVoiceManager(BabyVoiceListFragment instance,
      BabyVoiceManager babyVoiceManager) {
    instance.babyVoiceManager = babyVoiceManager;
  }
}
