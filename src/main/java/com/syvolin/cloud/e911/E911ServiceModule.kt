/*
 * Provides the repository by creating the API service from the shared HTTP engine's base client
 * and passing the engine itself alongside it.
 */
package com.syvolin.cloud.e911

import com.syvolin.base.di.HttpEngine
import com.syvolin.cloud.e911.api.E911Api
import com.syvolin.cloud.e911.api.E911Repository
import dagger.Provides

class E911ServiceModule {

    @Provides
    fun createE911Service(httpEngine: HttpEngine): E911Repository {
        return E911Repository(
            httpEngine.baseHttp.createService(E911Api::class.java),
            httpEngine
        )
    }
}
