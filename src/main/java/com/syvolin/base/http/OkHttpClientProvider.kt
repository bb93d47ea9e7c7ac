/*
 * Builds the OkHttp client with 10-second timeouts, and uses the server's ClientConfig to add its
 * interceptors and an optional resolver.
 */
package com.syvolin.base.http

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object OkHttpClientProvider {
    private const val TIMEOUT_SECONDS = 10L

    private fun createBuilder() : OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .followRedirects(true)
    }

    fun createClient(serverInfo: ServerInfo) : OkHttpClient {
        val builder = createBuilder()
        val config = serverInfo.config
        // Without a config the client has only timeouts and redirects.
        if (config == null) {
            return builder.build()
        }
        // Interceptors run in the order added, so signing sees the added headers.
        // DataWrapInterceptor is innermost, so it rewrites responses before the logging
        // interceptor receives them.
        builder.run {
            // !! throws when either value is unset.
            addInterceptor(HeaderInterceptor(config.userAgent!!, config.commonHeader!!))
            if (config.customDnsEnabled) {
                dns(CustomDns(serverInfo))
            }
            if (config.hmacEnabled) {
                addInterceptor(HmacSignInterceptor(config.hmacSecret!!))
            }
            addInterceptor(LoggingInterceptor("Retrofit", true))
            addInterceptor(DataWrapInterceptor())
        }
        return builder.build()
    }


}
