/*
 * Appends a signature parameter named hmac to each request's URL query. A hmac header, when
 * present, lists the comma-separated keys to sign in that order; otherwise every query parameter
 * is signed in sorted key order. Either way the query is rewritten in sorted key order and the
 * header is removed.
 */
package com.syvolin.base.http

import android.text.TextUtils
import java.util.TreeMap
import okhttp3.Interceptor

class HmacSignInterceptor(hmacSecert :String ) : Interceptor {
    private val secret = hmacSecert

    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        var request = chain.request()
        val url = request.url()

        //header里给出了需要签名的参数key列表
        val byMe = request.header("hmac")
        if (!TextUtils.isEmpty(byMe)) {
            val keys = byMe!!.split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()
            //按header中key的顺序获取原始请求的参数
            val params = LinkedHashMap<String, String?>()
            for (key in keys) {
                // Only the listed keys survive in the new query. A missing one is read as null, so
                // it is signed and sent as the text null.
                params[key] = url.queryParameter(key)
            }
            params["hmac"] = ApiHeaders.helper.computeHmac(params, secret)

            val newUrl = url.newBuilder().query(ApiHeaders.helper.toQueryString(params)).build()
            request = request.newBuilder().removeHeader("hmac").url(newUrl).build()
        }
        //header里没有给出key，对当前请求的全部参数进行签名
        else {
            val paramSet = url.queryParameterNames()
            // A request with no query is passed on unchanged.
            if (paramSet.isNotEmpty()) {
                val params = TreeMap<String, String?>()
                for (key in paramSet) {
                    params[key] = url.queryParameter(key) ?: ""
                }
                params["hmac"] = ApiHeaders.helper.computeHmac(params, secret)

                val newUrl = url.newBuilder().query(ApiHeaders.helper.toQueryString(params)).build()
                request = request.newBuilder().removeHeader("hmac").url(newUrl).build()
            }
        }

        return chain.proceed(request)
    }

}
