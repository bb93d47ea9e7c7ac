/*
 * Application base that records itself in a static during construction and exposes that instance,
 * its dependency component and the config through several accessors, so code without a Context can
 * reach them. The instance is set in the init block, before onCreate runs. The component is a
 * lateinit property, so it must be assigned before getAppComponent or getAppConfig is called.
 */
package com.syvolin.base

import androidx.multidex.MultiDexApplication
import com.syvolin.base.config.AppConfig
import com.syvolin.base.di.AppComponent
import com.syvolin.base.glide.GlideConfiguration

open class BaseApplication : MultiDexApplication() {

    // Java reads the field itself (null until the app builds its component).
    @get:JvmName("appComponentField")
    lateinit var appComponent: AppComponent

    /**
     * Throws UninitializedPropertyAccessException if appComponent has not been assigned yet.
     */
    fun getAppComponent(): AppComponent {
        return appComponent
    }

    fun getAppConfig(): AppConfig {
        // Delegates to the component, so it has the same precondition as getAppComponent.
        return appComponent.appConfig()
    }

    override fun onCreate() {
        super.onCreate()
        GlideConfiguration.register(this)
    }

    companion object {
        /**
         * Assigned only in init; any accessor below throws if read before an instance exists.
         */
        private lateinit var baseApplication: BaseApplication

        @JvmStatic
        fun getApplication(): BaseApplication {
            return baseApplication
        }

        // Not @JvmStatic: AntsApplication declares its own static getInstance().
        fun getInstance(): BaseApplication {
            return baseApplication
        }

        @get:JvmName("instanceValue")
        val instance: BaseApplication
            get() = baseApplication

        @JvmStatic
        fun instance(): BaseApplication {
            return baseApplication
        }
    }

    init {
        // Runs during construction, so every companion accessor returns the most recently
        // constructed instance.
        baseApplication = this
    }
}
