package com.syvolin.base.di

import com.syvolin.base.ui.BaseActivity

/**
 * Per-screen injection, made by AppComponent.activityComponentFactory() for each BaseActivity.
 */
interface ActivityComponent {
    fun inject(activity: BaseActivity)

    interface Factory {
        fun create(activity: BaseActivity): ActivityComponent
    }
}
