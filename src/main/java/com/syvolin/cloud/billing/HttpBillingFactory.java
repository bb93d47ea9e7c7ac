/*
 * Supplies a BillingHttpClient by asking BillingModule to build one from an HttpEngine taken from
 * the given provider. Nothing is cached here: each get reads the engine provider and calls the
 * module again. CloudComponent wraps this factory in DoubleCheck to reuse one result.
 */
package com.syvolin.cloud.billing;

import com.syvolin.base.di.HttpEngine;
import com.syvolin.cloud.google_billing.http.BillingHttpClient;

import javax.inject.Provider;

public final class HttpBillingFactory implements Provider<BillingHttpClient> {

    private final BillingModule module;

    private final Provider<HttpEngine> billingProvider;

    public HttpBillingFactory(BillingModule billingModule, Provider<HttpEngine> handleProvider) {
        this.module = billingModule;
        this.billingProvider = handleProvider;
    }

    public static HttpBillingFactory create(BillingModule billingModule, Provider<HttpEngine> handleProvider) {
        return new HttpBillingFactory(billingModule, handleProvider);
    }

    public static BillingHttpClient provideBilling(BillingModule instance, HttpEngine httpEngine) {
        BillingHttpClient billingService = instance.provideBilling(httpEngine);
        // A null result from the module throws NullPointerException with this message instead of
        // being returned.
        dagger.internal.Preconditions.checkNotNull(billingService, "Cannot return null from a non-@Nullable @Provides method");
        return billingService;
    }

    @Override
    public BillingHttpClient get() {
        return provideBilling(module, billingProvider.get());
    }
}
