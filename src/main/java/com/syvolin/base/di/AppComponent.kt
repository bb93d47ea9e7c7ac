/*
 * Dagger component interface for the application-wide graph: properties and provision methods hand
 * out shared objects, the inject methods fill @Inject members of the web screen, web view and
 * bridge API, and the nested Builder binds the runtime instances the graph needs. Each Builder
 * setter must be called before build(), since every one binds its argument with @BindsInstance.
 */
package com.syvolin.base.di

import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.config.AppConfig
import com.syvolin.base.h5.H5Activity
import com.syvolin.base.http.ServerInfo
import com.syvolin.base.jsbridge.JsBridgeApi
import com.syvolin.base.view.YIWebView
import dagger.BindsInstance
import dagger.Component

interface AppComponent {
    val appParams: AppParams
    val httpEngine: HttpEngine
    val serverInfo: ServerInfo
    val userSettings: UserSettings?
    val appKey: String
    val deviceManager: DeviceManager?
    val deviceBuilder: DeviceBuilder?

    // The provision methods under the names most callers use.
    fun deviceManager(): DeviceManager
    fun userSettings(): UserSettings
    fun deviceBuilder(): DeviceBuilder
    fun serverInfo(): ServerInfo
    fun httpEngine(): HttpEngine

    // One config object under the names its callers use.
    fun appConfig(): AppConfig
    fun getAppConfig(): AppConfig
    fun featureConfig(): AppConfig

    fun activityComponentFactory(): ActivityComponent.Factory

    fun injectH5Activity(h5Activity: H5Activity)
    fun injectWebView(webView: YIWebView)
    fun addListener(jsBridgeApi: JsBridgeApi)

    @Component.Builder
    interface Builder {
        @BindsInstance
        fun application(application: BaseApplication): Builder

        @BindsInstance
        fun deviceManager(deviceManager: DeviceManager): Builder

        @BindsInstance
        fun userSettings(userSettings: UserSettings): Builder

        @BindsInstance
        fun appKey(appKey: String): Builder

        @BindsInstance
        fun deviceBuilder(deviceBuilder: DeviceBuilder): Builder

        // Dagger's generated builder throws here if any @BindsInstance setter above was skipped,
        // since none of their parameters is nullable.
        fun build(): AppComponent
    }
}
