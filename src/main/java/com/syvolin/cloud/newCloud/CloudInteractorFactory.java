/*
 * Supplies the CloudRepository made by CloudModule.provideCloudHttpClient. Each get() asks the
 * HttpEngine provider for an engine and hands it to the module. The module's result goes through
 * requireNonNullWithMessage rather than being returned unchecked. The static provideInteractor
 * builds the same result from a module and an engine, with no factory instance needed.
 */
package com.syvolin.cloud.newCloud;

import com.syvolin.base.di.HttpEngine;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;
import app.inject.Preconditions;
import javax.inject.Provider;

public final class CloudInteractorFactory implements Provider {
  private final CloudModule module;

  private final Provider<HttpEngine> handlerProvider;

  public CloudInteractorFactory(
      CloudModule module,
      Provider<HttpEngine> handlerProvider) {
    this.module = module;
    this.handlerProvider = handlerProvider;
  }

  public static CloudInteractorFactory create(
      CloudModule module,
      Provider<HttpEngine> handlerProvider) {
    return new CloudInteractorFactory(module, handlerProvider);
  }

  public static CloudRepository provideInteractor(CloudModule instance, HttpEngine handler) {
    return Preconditions.requireNonNullWithMessage(instance.provideCloudHttpClient(handler), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public CloudRepository get() {
    // No caching happens here: each call reads the provider and asks the module again, so sharing
    // depends on a wrapper such as the DoubleCheck in DaggerCloudComponent.
    return provideInteractor(module, handlerProvider.get());
  }
}
