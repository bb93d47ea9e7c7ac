/*
 * Single shared session object holding a nullable key, cloud repository and app params. The fields
 * stay null until something sets them, and register hands the instance to the cloud component's
 * injectImageLoader.
 */
package com.syvolin.cloud.device

import com.syvolin.base.di.AppParams
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.cloud.newCloud.interactor.CloudRepository

class Session private constructor() {
    var sessionKey: String? = null
    var cloudConfig: CloudRepository? = null
    var cloudContext: AppParams? = null

    fun register() {
        CloudManager.cloudComponent.injectImageLoader(this)
    }

    private object SessionHolder {
        private val session = Session()
        fun getSession(): Session {
            return session
        }
    }

    companion object {
        /**
         * Every getInstance call returns this same object.
         */
        private val instance = SessionHolder.getSession()

        fun getInstance(): Session {
            return instance
        }
    }
}
