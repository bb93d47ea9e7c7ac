/*
 * Fills BabyInfoEditActivity's babyInfoManager field: injectMembers asks the provider for one
 * instance per call and assigns it through the static injectBabyInfoManager, which a caller can
 * also use to set an instance directly. The field is written by plain assignment, so it must stay
 * visible to this package.
 */
package com.syvolin.babycam;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyInfoEditActivity_MembersInjector implements MembersInjector<BabyInfoEditActivity> {
  private final Provider<BabyInfoManager> babyInfoManagerProvider;

  public BabyInfoEditActivity_MembersInjector(
      Provider<BabyInfoManager> babyInfoManagerProvider) {
    this.babyInfoManagerProvider = babyInfoManagerProvider;
  }

  public static MembersInjector<BabyInfoEditActivity> create(
      Provider<BabyInfoManager> babyInfoManagerProvider) {
    return new BabyInfoEditActivity_MembersInjector(babyInfoManagerProvider);
  }

  @Override
  public void injectMembers(BabyInfoEditActivity instance) {
    injectBabyInfoManager(instance, babyInfoManagerProvider.get());
  }

  public static void injectBabyInfoManager(BabyInfoEditActivity instance,
      BabyInfoManager babyInfoManager) {
    instance.babyInfoManager = babyInfoManager;
  }
}
