package com.syvolin.base.bean

import android.content.Context

interface DeviceBuilder {
    fun build(context: Context): Builder

    interface Builder {
        fun setServerUrl(url: String): Builder

        fun setCredentials(username: String, password: String): Builder

        /**
         * reset and setTimeout return nothing, so they end a fluent chain.
         */
        fun reset()

        fun setTimeout(timeout: Long)

        fun setDebug(debug: Boolean): Builder

        fun start(context: Context)
    }
}
