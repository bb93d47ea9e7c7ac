/*
 * Holds one app-wide instance that keeps a purchase state and opens the service plans page.
 * isValid reports true only for the PURCHARSED state. The state starts as NOT_PURCHARSE and is
 * private to this class.
 */
package com.dorvania.yicamera.activity.smartservice

import android.content.Context
import android.content.Intent
import android.util.Log

open class ServiceManager private constructor() {

    private val tag = "ServiceManager"

    private var state: ServiceState = ServiceState.NOT_PURCHARSE

    init {
        initService()
    }

    companion object {
        private var instance: ServiceManager? = null

        @JvmStatic
        fun getInstance(): ServiceManager {
            // Created on the first call and returned unchanged on later calls.
            instance = instance ?: ServiceManager()

            return instance!!
        }
    }

    enum class ServiceState {
        NOT_PURCHARSE, PURCHARSED, OVERDUE
    }


    private fun initService() {

        Log.i(tag, "init service")

    }

    /**
     * The context passed in is used directly to start the web page, which receives only the plans
     * path.
     */
    open fun buyService(context: Context) {
        Log.i(tag, "buyService ")

        val intent = Intent(context, SmartServiceIntroAndPurcharse::class.java)
        intent.putExtra("path", "http://203.0.113.10:8087/#/servicePlans")
        context.startActivity(intent)
    }

    open fun isValid() : Boolean {
        Log.i(tag, " isValid")

        return state == ServiceState.PURCHARSED
    }
}
