/*
 * Exposes BabyCamModule.provideDataBase() as a Provider; get() and the static helper both return
 * the database the module was constructed with, checked by requireNonNullWithMessage.
 */
package com.syvolin.babycam;

import app.inject.Preconditions;

import javax.inject.Provider;

public final class BabyCamModule_ProvideDataBaseFactory implements Provider<IBabyDataBase> {
  private final BabyCamModule module;

  public BabyCamModule_ProvideDataBaseFactory(BabyCamModule module) {
    this.module = module;
  }

  @Override
  public IBabyDataBase get() {
    return provideDataBase(module);
  }

  public static BabyCamModule_ProvideDataBaseFactory create(BabyCamModule module) {
    return new BabyCamModule_ProvideDataBaseFactory(module);
  }

  /**
   * Static so a caller holding a module can obtain the database without creating a factory.
   */
  public static IBabyDataBase provideDataBase(BabyCamModule instance) {
    return Preconditions.requireNonNullWithMessage(instance.provideDataBase(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
