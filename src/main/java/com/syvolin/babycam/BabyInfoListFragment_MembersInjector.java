package com.syvolin.babycam;

import e.a;

/**
 * Sets babyInfoManager on the fragment. Calling injectMembers again replaces the field with
 * whatever the provider returns then.
 */
public final class BabyInfoListFragment_MembersInjector implements a<BabyInfoListFragment> {
  private final f.a.a<BabyInfoManager> babyInfoManagerProvider;

  public BabyInfoListFragment_MembersInjector(
      f.a.a<BabyInfoManager> babyInfoManagerProvider) {
    this.babyInfoManagerProvider = babyInfoManagerProvider;
  }

  public static a<BabyInfoListFragment> create(
      f.a.a<BabyInfoManager> babyInfoManagerProvider) {
    return new BabyInfoListFragment_MembersInjector(babyInfoManagerProvider);
  }

  @Override
  public void injectMembers(BabyInfoListFragment instance) {
    // The provider is queried at injection time, not when the injector is created.
    injectBabyInfoManager(instance, babyInfoManagerProvider.get());
  }

  public static void injectBabyInfoManager(BabyInfoListFragment instance,
      BabyInfoManager babyInfoManager) {
    instance.babyInfoManager = babyInfoManager;
  }
}
