/*
 * Dagger members injector that fills UserManager's package-visible userdata field from a provider.
 * Each injectMembers call asks the provider again and overwrites the field, while the static
 * injectUserdata sets a given value directly. The class must share UserManager's package to reach
 * that field.
 */
package com.syvolin.babycam;

import com.syvolin.base.bean.UserSettings;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class UserManager_MembersInjector implements MembersInjector<UserManager> {
  private final Provider<UserSettings> userdataProvider;

  public UserManager_MembersInjector(Provider<UserSettings> userdataProvider) {
    this.userdataProvider = userdataProvider;
  }

  public static MembersInjector<UserManager> create(Provider<UserSettings> userdataProvider) {
    return new UserManager_MembersInjector(userdataProvider);
  }

  @Override
  public void injectMembers(UserManager instance) {
    injectUserdata(instance, userdataProvider.get());
  }

  public static void injectUserdata(UserManager instance, UserSettings userdata) {
    instance.userdata = userdata;
  }
}
