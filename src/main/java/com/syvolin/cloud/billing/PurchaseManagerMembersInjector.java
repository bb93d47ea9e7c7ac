/*
 * Writes a billing client straight into the billingService field of a PurchaseManager, with no
 * null check.
 */
package com.syvolin.cloud.billing;

import com.syvolin.cloud.google_billing.http.BillingHttpClient;


public final class PurchaseManagerMembersInjector {
    public static void injectBilling(PurchaseManager instance, BillingHttpClient billing) {
        instance.billingService = billing;
    }
}
