/*
 * Fills two fields of a BabyInfoEditPresenter: injectMembers gets one BabyInfoManager and one
 * UserSettings from their providers and assigns them in that order through the static inject
 * methods. The presenter's field named userManager receives a UserSettings, not the UserManager
 * that BabyCamModule provides, so that field's declared type has to accept UserSettings.
 */
package com.syvolin.babycam;

import com.syvolin.base.bean.UserSettings;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyInfoEditPresenter_MembersInjector implements MembersInjector<BabyInfoEditPresenter> {
  private final Provider<BabyInfoManager> babyInfoManagerProvider;

  private final Provider<UserSettings> userManagerProvider;

  public BabyInfoEditPresenter_MembersInjector(
      Provider<BabyInfoManager> babyInfoManagerProvider,
      Provider<UserSettings> userManagerProvider) {
    this.babyInfoManagerProvider = babyInfoManagerProvider;
    this.userManagerProvider = userManagerProvider;
  }

  public static MembersInjector<BabyInfoEditPresenter> create(
      Provider<BabyInfoManager> babyInfoManagerProvider,
      Provider<UserSettings> userManagerProvider) {
    return new BabyInfoEditPresenter_MembersInjector(babyInfoManagerProvider, userManagerProvider);
  }

  @Override
  public void injectMembers(BabyInfoEditPresenter instance) {
    injectBabyInfoManager(instance, babyInfoManagerProvider.get());
    injectUserManager(instance, userManagerProvider.get());
  }

  public static void injectBabyInfoManager(BabyInfoEditPresenter instance,
      BabyInfoManager babyInfoManager) {
    instance.babyInfoManager = babyInfoManager;
  }

  /**
   * Usable on its own to set just this field, leaving babyInfoManager untouched.
   */
  public static void injectUserManager(BabyInfoEditPresenter instance, UserSettings userManager) {
    instance.userManager = userManager;
  }
}
