package com.syvolin.cloud.billing

import com.syvolin.base.di.AppComponent

object BillingComponentHolder {
    /**
     * Reading this before init assigns it throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var billingComponent: BillingComponent

    /**
     * Builds the billing component from the app component and then initializes the purchase manager.
     */
    fun init(appComponent: AppComponent) {
        billingComponent = CloudComponent.builder().create(appComponent)
        PurchaseManager.instance.register()
    }
}
