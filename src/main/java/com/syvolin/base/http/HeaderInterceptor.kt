/*
 * Adds the configured user agent and app version headers to every outgoing request through the
 * shared ApiHeaders helper, then passes the request down the chain.
 */
package com.syvolin.base.http

import java.io.IOException
import okhttp3.Interceptor

/**
 * 处理请求的头部数据
 *
 * @desc   请求的头部数据实现拦截
 */
class HeaderInterceptor(private val userAgent: String, private val commonHeader:String) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val original = chain.request()
        val requestBuilder = original.newBuilder()
        ApiHeaders.helper.addHeaders(requestBuilder, userAgent, commonHeader)
        val request = requestBuilder.build()
        return chain.proceed(request)
    }

}
