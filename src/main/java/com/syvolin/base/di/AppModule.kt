/*
 * Dagger module supplying ServerInfo, AppParams and HttpEngine; only HttpEngine is @Singleton, so
 * each injection of the other two gets a new instance.
 */
package com.syvolin.base.di

import com.syvolin.base.http.ServerInfo
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule {
    @Provides
    fun provideServerInfo(): ServerInfo {
        return ServerInfo()
    }

    @Provides
    fun provideAppParams(): AppParams {
        return AppParams()
    }

    @Singleton
    @Provides
    fun provideHttpEngine(): HttpEngine {
        return HttpEngine()
    }
}
