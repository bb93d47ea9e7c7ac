package com.syvolin.base.http

import com.syvolin.base.log.AppLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request's method and URL and the answer's code under tag; with logBody also the
 * answer's body (read through a copy, so the caller still gets all of it).
 */
class LoggingInterceptor(private val tag: String, private val logBody: Boolean) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        AppLogger.debugWithTag(tag, "--> ${request.method()} ${request.url()}")
        val response = chain.proceed(request)
        AppLogger.debugWithTag(tag, "<-- ${response.code()} ${request.url()}")
        if (logBody) {
            AppLogger.debugWithTag(tag, response.peekBody(1024 * 1024L).string())
        }
        return response
    }
}
