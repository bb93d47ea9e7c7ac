package com.syvolin.cloud.billing

import com.syvolin.base.di.AppComponent

/**
 * Injects PurchaseManager. It is built from the app component by BillingComponentHolder.init.
 */
interface BillingComponent {
    fun inject(purchaseManager: PurchaseManager)

    interface BillingComponentFactory {
        fun create(appComponent: AppComponent): BillingComponent
    }
}
