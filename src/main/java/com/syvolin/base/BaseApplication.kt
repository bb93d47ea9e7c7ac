package com.syvolin.base

import androidx.multidex.MultiDexApplication
import com.syvolin.base.di.AppComponent

open class BaseApplication : MultiDexApplication() {

    lateinit var appComponent: AppComponent

    companion object {
        private lateinit var baseApplication: BaseApplication

        @JvmStatic
        fun getApplication(): BaseApplication {
            return baseApplication
        }
    }

    /**
     * Set during construction, so getApplication() works once the platform creates the app;
     * earlier calls throw.
     */
    init {
        baseApplication = this
    }
}
