/*
 * Wraps BabyCamModule.provideAntsCameraManager() as a javax.inject Provider: create() binds a
 * module, and get() forwards to the static provideAntsCameraManager, which calls the module on
 * each request.
 */
package com.syvolin.babycam;

import app.inject.Preconditions;

import javax.inject.Provider;

public final class BabyCamModule_ProvideAntsCameraManagerFactory implements Provider<IAntsCameraManager> {
  /**
   * Every get() asks this module again, so it returns whatever camera manager the module was built
   * with.
   */
  private final BabyCamModule module;

  public BabyCamModule_ProvideAntsCameraManagerFactory(BabyCamModule module) {
    this.module = module;
  }

  @Override
  public IAntsCameraManager get() {
    return provideAntsCameraManager(module);
  }

  public static BabyCamModule_ProvideAntsCameraManagerFactory create(BabyCamModule module) {
    return new BabyCamModule_ProvideAntsCameraManagerFactory(module);
  }

  public static IAntsCameraManager provideAntsCameraManager(BabyCamModule instance) {
    // The module's result is passed to Preconditions.requireNonNullWithMessage together with the
    // non-null message before it is returned.
    return Preconditions.requireNonNullWithMessage(instance.provideAntsCameraManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
