/*
 * Populates BabyInfoListFragment.babyInfoManager: each injectMembers call takes a fresh get() from
 * the provider and writes it straight into the field, so injecting the same fragment again
 * replaces whatever manager it held. Whether get() returns a shared or a new manager depends on
 * the provider passed to create().
 */
package com.syvolin.babycam;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyInfoListFragment_MembersInjector implements MembersInjector<BabyInfoListFragment> {
  private final Provider<BabyInfoManager> babyInfoManagerProvider;

  public BabyInfoListFragment_MembersInjector(
      Provider<BabyInfoManager> babyInfoManagerProvider) {
    this.babyInfoManagerProvider = babyInfoManagerProvider;
  }

  public static MembersInjector<BabyInfoListFragment> create(
      Provider<BabyInfoManager> babyInfoManagerProvider) {
    return new BabyInfoListFragment_MembersInjector(babyInfoManagerProvider);
  }

  @Override
  public void injectMembers(BabyInfoListFragment instance) {
    injectBabyInfoManager(instance, babyInfoManagerProvider.get());
  }

  public static void injectBabyInfoManager(BabyInfoListFragment instance,
      BabyInfoManager babyInfoManager) {
    instance.babyInfoManager = babyInfoManager;
  }
}
