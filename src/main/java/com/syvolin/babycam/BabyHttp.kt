/*
 * Builds the shared OkHttp client and Retrofit instance for backend calls, with request signing,
 * common headers, custom DNS resolution and, in debug builds, body logging. Constructing a
 * BabyHttp reads user settings and server info from the application component and stores the built
 * client and Retrofit in the companion object. An instance must therefore exist before
 * BabyHttp.retrofit is read, and each new instance replaces both. OkHttp runs application
 * interceptors in the order they are added, so each request is signed first, then gets the
 * headers, then is logged.
 */
package com.syvolin.babycam

import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.http.ApiHeaders
import com.syvolin.base.http.CustomDns
import com.syvolin.base.http.ServerInfo
import com.syvolin.base.http.crypto.HmacSha1Util

import io.reactivex.schedulers.Schedulers

import java.util.TreeMap
import java.util.concurrent.TimeUnit

import android.util.Log

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import com.google.gson.GsonBuilder

class BabyHttp {
    lateinit var UserManager: UserSettings
    lateinit var serverInfo: ServerInfo

    private val TAG = "BabyHttp"
    private val METHOD_POST = "POST"

    init {
        // The non-null assertion throws a NullPointerException during construction if the
        // component has no user settings yet.
        UserManager = BaseApplication.instance.appComponent.userSettings!!
        serverInfo = BaseApplication.instance.appComponent.serverInfo
        val userInfo = UserManager.accountInfo
        val httpConfig = serverInfo.config

        /**
         * 配置网络请求拦截器
         * 对于get，请求拦截器要收集参数，使用hmac算法算出hmac参数,添加到uri上
         * 对于post请求，不作处理
         */
        val apiInterceptor = object : Interceptor {
            // The secret is rebuilt from the current account on every request, so a refreshed
            // token takes effect at once. It is written into the shared config even for POST
            // requests, which pass through unsigned.
            override fun intercept(chain: Interceptor.Chain): Response {
                var request = chain.request()
                val userInfo = UserManager.accountInfo
                val hmacSecret = userInfo.token + "&" + userInfo.tokenSecret
                httpConfig.hmacSecret = hmacSecret
                if (request.method() != METHOD_POST) {
                    val httpUrl = chain.request().url()
                    val querySet = httpUrl.queryParameterNames()
                    // The TreeMap keeps keys sorted, so the signature does not depend on the order
                    // of parameters in the URL. A name repeated in the query keeps only its first
                    // value.
                    val map = TreeMap<String, String>()
                    for (name in querySet) {
                        map.put(name, httpUrl.queryParameter(name) ?: "")
                    }
                    // These puts overwrite any seq, timestamp or userid already in the query.
                    map.put("seq", "1")
                    map.put("timestamp", System.currentTimeMillis().toString())
                    map.put("userid", userInfo.userId)
                    // The argument is evaluated before "hmac" is inserted, so the signature never
                    // covers itself. For ?b=2&a=1 the signed keys are a, b, seq, timestamp and
                    // userid.
                    map.put("hmac", ApiHeaders.helper.computeHmac(map, hmacSecret))
                    val newQuery = ApiHeaders.helper.toQueryString(map)
                    val newUrl = httpUrl.newBuilder().query(newQuery).build()
                    request = request.newBuilder().url(newUrl).build()
                }
                return chain.proceed(request)
            }
        }

        val logInterceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val t1 = System.nanoTime()
                val log1 = String.format("Sending request %s on %s%n%s %s", request.url(),
                        chain.connection(), request.headers(), request.body().toString())
                Log.d("OkhttpClient", log1)
                val response = chain.proceed(request)
                val t2 = System.nanoTime()
                val log2 = String.format("Received response for %s in %.1fms%n%s",
                        response.request().url(), (t2 - t1) / 1e6, response.headers())
                Log.d("OkhttpClient", log2)
                return response
            }
        }

        val headerInterceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()

                // 设置公共头信息
                val builder = request.newBuilder()
                // The assertions throw on every request if the config lacks a user agent or a
                // common header.
                ApiHeaders.helper.addHeaders(builder, httpConfig.userAgent!!,
                        httpConfig.commonHeader!!)
                return chain.proceed(builder.build())
            }
        }

        val httpBuilder = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(apiInterceptor)
        httpBuilder.addInterceptor(headerInterceptor)
        httpBuilder.dns(CustomDns(serverInfo))
        if (BuildConfig.DEBUG) {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            httpBuilder.addInterceptor(loggingInterceptor)
        }
        okHttpClient = httpBuilder.build()
        val builder = Retrofit.Builder()
        builder.client(okHttpClient).baseUrl(serverInfo.location.value)
        val gsonBuilder = GsonBuilder()
        // Only @Expose fields are read or written, so unannotated model fields are left out of the
        // JSON. Lenient parsing accepts slightly malformed JSON.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation()
        gsonBuilder.setLenient()
        builder.addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
        // Rx calls subscribe on the IO scheduler, so observers must switch threads themselves
        // before touching views.
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        retrofit = builder.build()
    }

    /**
     * Joins the entries in key order as key=value pairs separated by "&", dropping the leading
     * separator, then signs the result. For {a=1, b=2} the signed text is "a=1&b=2"; a null or
     * empty map signs an empty string.
     */
    fun getHmac(parameter: TreeMap<String, String>?, secret: String?): String? {
        var hMaxString = ""
        if (parameter != null) {
            for (key in parameter.keys) {
                hMaxString += "&" + key + "=" + parameter[key]
            }
        }
        if (hMaxString.length > 0) {
            hMaxString = hMaxString.substring(1)
        }
        return HmacSha1Util.signAndLog(hMaxString, secret)
    }

    companion object {
        /**
         * Reading either property before any BabyHttp has been built throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var okHttpClient: OkHttpClient
        lateinit var retrofit: Retrofit
    }
}
