package com.syvolin.cloud.billing

import com.syvolin.base.di.AppComponent

object BillingManager {
    /**
     * Reading this before init assigns it throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var billingComponent: BillingComponent

    /**
     * Builds the billing component from the app component and then initializes the purchase manager.
     */
    fun init(appComponent: AppComponent) {
        billingComponent = DaggerBillingComponent.factory().create(appComponent)
        PurchaseManager.init()
    }
}
