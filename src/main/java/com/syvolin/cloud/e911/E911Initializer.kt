/*
 * Builds the emergency component, injects the manager singleton through it, then loads the test or
 * release parameter file.
 */
package com.syvolin.cloud.e911

import com.syvolin.base.BaseApplication
import com.syvolin.base.di.AppComponent

object E911Initializer {

    @JvmStatic
    lateinit var e911Component: EmergencyComponent

    fun init(appComponent: AppComponent, isTestMode: Boolean) {
        e911Component = EmergencyComponentImpl.builder().create(appComponent)
        // Must follow the component assignment, because registerSelf reads the lateinit
        // e911Component, which throws while it is still unassigned.
        E911Manager.instance.registerSelf()
        appComponent.appParams.loadFromAssets(
            BaseApplication.getInstance(),
            if (isTestMode)
                "params/e911_params_test_only.json"
            else
                "params/e911_params_release.json"
        )
    }
}
