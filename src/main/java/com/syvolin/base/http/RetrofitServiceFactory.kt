/*
 * Creates Retrofit service proxies that share one OkHttp client built from the given ServerInfo,
 * with the location's value as base URL.
 */
package com.syvolin.base.http

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.syvolin.base.log.ListSerializer
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

open class RetrofitServiceFactory(
    serverInfo: ServerInfo
) {
    private val okHttpClient: OkHttpClient = OkHttpClientProvider.createClient(serverInfo)
    /**
     * Read once at construction, so later location changes do not affect this factory.
     */
    private val baseUrl: String =  serverInfo.location.value

    /**
     * Each call builds a new Gson and a new Retrofit. ListSerializer handles every Collection
     * subtype, and createAsync makes calls run through OkHttp's asynchronous enqueue.
     */
    open fun <T> createService(service: Class<T>): T {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeHierarchyAdapter(MutableCollection::class.java, ListSerializer())
        gsonBuilder.disableHtmlEscaping()
        val gson: Gson = gsonBuilder.create()
        val builder = Retrofit.Builder()
        builder.client(okHttpClient)
        builder.baseUrl(baseUrl)
        builder.addConverterFactory(GsonConverterFactory.create(gson))
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
        val retrofit: Retrofit = builder.build()
        return retrofit.create(service)
    }
}
