/*
 * Holds the HTTP service factory built from ServerInfo; serverInfo must be injected before
 * initBaseHttp, and baseHttp throws on access until initBaseHttp runs.
 */
package com.syvolin.base.di

import com.syvolin.base.bean.UserInfo
import com.syvolin.base.http.RetrofitServiceFactory
import com.syvolin.base.http.ServerInfo
import javax.inject.Inject

class HttpEngine {
    lateinit var baseHttp: RetrofitServiceFactory
    @Inject lateinit var serverInfo: ServerInfo

    @Inject lateinit var user: UserInfo

    init {
        println("HttpEngine name:$this")
    }

    fun initBaseHttp(){
        baseHttp = RetrofitServiceFactory(serverInfo)
    }
}
