/*
 * Dagger module providing the billing HTTP client, one instance per BillingScope.
 */
package com.syvolin.cloud.billing

import com.syvolin.base.di.HttpEngine
import com.syvolin.cloud.google_billing.http.BillingApi
import com.syvolin.cloud.google_billing.http.BillingHttpClient
import dagger.Module
import dagger.Provides

@Module
class BillingModule {
    @BillingScope
    @Provides
    fun provideBilling(httpEngine: HttpEngine): BillingHttpClient {
        // The client receives the BillingApi service built by baseHttp plus the engine itself.
        return BillingHttpClient(
            httpEngine.baseHttp.createService(
                BillingApi::class.java
            ), httpEngine
        )
    }

}
