/*
 * Builds the object graph that gives PurchaseManager its BillingHttpClient. The builder checks the
 * app component, and initialize feeds an HttpEngine provider backed by that component into
 * HttpBillingFactory. The inject method then writes the client into the manager. The client
 * provider is wrapped in Dagger's DoubleCheck, so every inject on one component gets the same
 * client, created on first use.
 */
package com.syvolin.cloud.billing;

import com.syvolin.base.di.AppComponent;
import com.syvolin.base.di.HttpEngine;
import com.syvolin.cloud.google_billing.http.BillingHttpClient;

import javax.inject.Provider;

public final class CloudComponent implements BillingComponent {
    public static BillingComponent.BillingComponentFactory builder() {
        return new Builder();
    }

    /**
     * This provider is memoized: the first get builds the client and later calls return that same
     * instance.
     */
    private Provider<BillingHttpClient> billingProvider;

    private Provider<HttpEngine> handleProvider;

    private CloudComponent(BillingModule billingModule, AppComponent appComponent) {

        initialize(billingModule, appComponent);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final BillingModule billingModule, AppComponent appComponent) {
        // The HttpEngine is read from the app component only when the billing client is first
        // built, not at construction.
        this.handleProvider = new ComponentHandleProvider(appComponent);
        this.billingProvider = dagger.internal.DoubleCheck.provider(HttpBillingFactory.create(billingModule, handleProvider));
    }

    private PurchaseManager injectFields(PurchaseManager instance) {
        PurchaseManagerMembersInjector.injectBilling(instance, billingProvider.get());
        return instance;
    }

    @Override
    public void inject(PurchaseManager manager) {
        injectFields(manager);
    }


    private static class ComponentHandleProvider implements Provider<HttpEngine> {
        private final AppComponent component;

        ComponentHandleProvider(AppComponent appComponent) {
            this.component = appComponent;
        }

        @Override
        public HttpEngine get() {
            HttpEngine httpEngine = component.getHttpEngine();
            dagger.internal.Preconditions.checkNotNull(httpEngine, "Cannot return null from a non-@Nullable component method");
            return httpEngine;
        }
    }

    private static final class Builder implements BillingComponent.BillingComponentFactory {
        @Override
        public BillingComponent create(AppComponent appComponent) {
            dagger.internal.Preconditions.checkNotNull(appComponent);
            // Each component gets its own BillingModule, so two components built here hold
            // separate clients.
            return new CloudComponent(new BillingModule(), appComponent);
        }
    }
}
