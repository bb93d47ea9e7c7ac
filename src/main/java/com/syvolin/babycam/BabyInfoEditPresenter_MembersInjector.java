package com.syvolin.babycam;

import com.syvolin.base.bean.UserSettings;

import e.a;

/**
 * Injects babyInfoManager first, then userManager, each provider queried once per call. The
 * userManager field receives a UserSettings, not a UserManager.
 */
public final class BabyInfoEditPresenter_MembersInjector implements a<BabyInfoEditPresenter> {
  private final f.a.a<BabyInfoManager> babyInfoManagerProvider;

  private final f.a.a<UserSettings> userManagerProvider;

  public BabyInfoEditPresenter_MembersInjector(
      f.a.a<BabyInfoManager> babyInfoManagerProvider,
      f.a.a<UserSettings> userManagerProvider) {
    this.babyInfoManagerProvider = babyInfoManagerProvider;
    this.userManagerProvider = userManagerProvider;
  }

  public static a<BabyInfoEditPresenter> create(
      f.a.a<BabyInfoManager> babyInfoManagerProvider,
      f.a.a<UserSettings> userManagerProvider) {
    return new BabyInfoEditPresenter_MembersInjector(babyInfoManagerProvider, userManagerProvider);
  }

  @Override
  public void injectMembers(BabyInfoEditPresenter instance) {
    injectBabyInfoManager(instance, babyInfoManagerProvider.get());
    // This runs after babyInfoManager is set, so a provider with side effects sees that order.
    injectUserManager(instance, userManagerProvider.get());
  }

  public static void injectBabyInfoManager(BabyInfoEditPresenter instance,
      BabyInfoManager babyInfoManager) {
    instance.babyInfoManager = babyInfoManager;
  }

  public static void injectUserManager(BabyInfoEditPresenter instance, UserSettings userManager) {
    instance.userManager = userManager;
  }
}
