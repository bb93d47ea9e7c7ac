/*
 * Builds one OkHttp client and one Retrofit instance from the app component's user settings and
 * server info, and publishes both through companion fields. Each request first passes signRequest,
 * which adds signed query parameters to body-less calls other than POST and PUT. It then passes
 * addHeaders, which stamps the configured user agent and common headers on the already signed
 * request. Host names resolve through CustomDns, and the Retrofit instance parses JSON with Gson
 * and runs calls as RxJava 2 types on the io scheduler.
 */
package com.dorvania.yicamera.soundfile

import android.util.Log
import com.google.gson.GsonBuilder
import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.http.ApiHeaders
import com.syvolin.base.http.ClientConfig
import com.syvolin.base.http.CustomDns
import com.syvolin.base.http.ServerInfo
import com.syvolin.log.AntsLog
import io.reactivex.schedulers.Schedulers
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class BabyHttpClient {

    /**
     * signRequest reads accountInfo from this on every request, so each signature uses whatever
     * accountInfo returns at call time rather than at construction.
     */
    lateinit var UserManager: com.syvolin.base.bean.UserSettings

    lateinit var serverInfo: com.syvolin.base.http.ServerInfo


    /**
     * Requests using this method or putMethod keep their query untouched; signRequest rewrites
     * only the queries of other methods whose body is null.
     */
    private val postMethod: String = "POST"

    private val putMethod: String = "PUT"

    private val logTag: String = "BabyHttp"

    companion object {
        /**
         * Both fields are shared by all instances, and each construction replaces them. Reading
         * either before the first BabyHttpClient is built throws
         * UninitializedPropertyAccessException.
         */
        lateinit var okHttpClient: OkHttpClient
        lateinit var retrofit: Retrofit

        // Adds seq, timestamp, userid and an HMAC over them to the query of body-less requests.
        private fun signRequest(client: BabyHttpClient, httpConfig: ClientConfig, chain: Interceptor.Chain): Response {
            var request = chain.request()
            val token = client.UserManager.accountInfo
            // The secret is the token and token secret joined by '&'. It is also written into the
            // shared ClientConfig on every call, so the config holds the secret of the most recent
            // request.
            val hmacSecret = token.getToken() + "&" + token.getTokenSecret()
            httpConfig.hmacSecret = hmacSecret
            if (request.method() != client.postMethod
                    && request.method() != client.putMethod
                    && request.body() == null) {
                val url = chain.request().url()
                val names = url.queryParameterNames()
                // The TreeMap orders parameters by name, so computeHmac and toQueryString both
                // receive them sorted whatever order the caller used; e.g. ?b=2&a=1 is handed on
                // as a=1, b=2.
                val paramMap = TreeMap<String, String>()
                for (name in names) {
                    val s = url.queryParameter(name)
                    // If a name is repeated, only its first value is kept. A parameter written
                    // without a value is signed and sent as empty.
                    paramMap[name] = s ?: ""
                }
                // These puts overwrite any caller value under the same name, so a request's own
                // userid parameter is replaced by the account's user id.
                paramMap.put("seq", "1")
                paramMap.put("timestamp", System.currentTimeMillis().toString())
                paramMap.put("userid", token.getUserId())
                AntsLog.d(client.logTag, "signing request with hmac secret")
                val hmac = ApiHeaders.helper.computeHmac(paramMap, hmacSecret)
                // The hmac entry is added only after it is computed, so the signature covers every
                // other parameter but not itself.
                paramMap.put("hmac", hmac)
                val newQuery = ApiHeaders.helper.toQueryString(paramMap)
                val newUrl = url.newBuilder().query(newQuery).build()
                request = request.newBuilder().url(newUrl).build()
            }

            return chain.proceed(request)
        }

        private fun logInterceptor(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val t1 = System.nanoTime()
            var s = String.format("Sending request %s on %s%n%s %s",
                    request.url(), chain.connection(), request.headers(),
                    request.body()?.toString())
            Log.d("OkhttpClient", s)

            val response = chain.proceed(request)
            val t2 = System.nanoTime()
            s = String.format("Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6, response.headers())
            Log.d("OkhttpClient", s)
            return response
        }

        /**
         * userAgent and commonHeader must both be non-null; a null in either throws
         * NullPointerException on every request.
         */
        private fun addHeaders(httpConfig: ClientConfig, chain: Interceptor.Chain): Response {
            val request = chain.request()
            val builder = request.newBuilder()
            ApiHeaders.helper.addHeaders(builder,
                    httpConfig.userAgent!!, httpConfig.commonHeader!!)
            return chain.proceed(builder.build())
        }
    }

    init {
        UserManager = com.syvolin.base.BaseApplication.getInstance().appComponent.userSettings()
        serverInfo = com.syvolin.base.BaseApplication.getInstance().appComponent.serverInfo()
        val token = UserManager.accountInfo
        val httpConfig = serverInfo.config
        val signInterceptor = Interceptor { chain -> signRequest(this, httpConfig, chain) }
        val logInterceptor = Interceptor { chain -> logInterceptor(chain) }
        val headerInterceptor = Interceptor { chain -> addHeaders(httpConfig, chain) }
        // Interceptors run in the order added: signing first, then headers, so headers go onto a
        // request whose URL is already signed. Connect, write and read each time out after 10
        // seconds.
        val builder = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(signInterceptor)
        builder.addInterceptor(headerInterceptor)
        builder.dns(CustomDns(serverInfo))
        okHttpClient = builder.build()

        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.client(okHttpClient)
        retrofitBuilder.baseUrl(serverInfo.location.value)
        val gsonBuilder: GsonBuilder = GsonBuilder()
        // Only fields marked @Expose are serialized or read, and lenient parsing accepts loosely
        // formed JSON.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation()
        gsonBuilder.setLenient()
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory
                .createWithScheduler(Schedulers.io()))
        retrofit = retrofitBuilder.build()
    }

}
