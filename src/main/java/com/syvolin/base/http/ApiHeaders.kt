/*
 * Signs request parameters and adds the client's fixed headers. The shared helper is what the
 * interceptors call: computeHmac joins pairs as key=value with & and passes them with a secret to
 * HmacSha1Util, toQueryString rebuilds a query in sorted key order, and addHeaders puts the user
 * agent and app version headers on a request builder.
 */
package com.syvolin.base.http

import com.syvolin.base.http.crypto.HmacSha1Util
import java.net.URLEncoder
import java.util.Arrays
import java.util.TreeMap
import okhttp3.Request

/**
 * 给Api请求中添加相应的Headers
 */
object ApiHeaders {

    /**
     * 具体方法的注释请参考[ApiHeaderHelper]
     */
    @JvmField
    val helper: ApiHeaderHelper = ApiHeaderHelper()

    /**
     * 获取请求中的user-agent的key
     */
    @JvmStatic
    val userAgentHeader: String
        get() = USER_AGENT_HEADER


    /**
     * 获取请求中app版本号的key
     */
    @JvmStatic
    val appVersionHeader: String
        get() = APP_VERSION_HEADER


    private const val USER_AGENT_HEADER = "User-Agent"
    private const val APP_VERSION_HEADER = "x-syvolin-appVersion"


    class ApiHeaderHelper internal constructor() {

        /**
         * Nulls become empty strings and keys are sorted before signing. The hmac entry is added
         * afterwards, so it never signs itself. For {b=2, a=null} the signed text is a=&b=2.
         */
        fun withHmac(params: Map<String, String?>, hmacSecert: String): Map<String, String?> {
            //通过treemap的方式将参数按照key排序
            val treeMap = TreeMap<String, String?>()
            for (key in params.keys) {
                treeMap[key] = params[key] ?: ""
            }
            treeMap["hmac"] = computeHmac(treeMap, hmacSecert)
            return treeMap
        }

        fun computeHmac(params: Map<String, String?>?, tokenStr: String): String {
            val builder = StringBuilder()
            if (params != null) {
                // Follows the map's own order, and a null value is appended as the text null.
                for (key in params.keys) {
                    builder.append("&")
                    builder.append(key)
                    builder.append("=")
                    builder.append(params[key])
                }
            }
            // Drops the leading & of the first pair; with no pairs an empty string is signed.
            if (builder.isNotEmpty()) {
                builder.deleteCharAt(0)
            }

            val hamc = HmacSha1Util.signAndLog(builder.toString(), tokenStr)
            return hamc
        }

        fun toQueryString(params: Map<String, String?>): String {
            return buildQueryString(params, false)
        }

        // region utility
        private fun buildQueryString(params: Map<String, String?>, encodeValues: Boolean): String {
            // Sorting here ignores the map's order, so {b=2, a=1} gives a=1&b=2.
            val keys = params.keys.toTypedArray<String>()
            Arrays.sort(keys)
            val queryBuilder = StringBuilder()
            for (key in keys) {
                queryBuilder.append(key)
                queryBuilder.append("=")
                val value = params[key]
                queryBuilder.append(if (encodeValues) URLEncoder.encode(value) else value)
                queryBuilder.append("&")
            }
            // remove last ampersand if non-empty
            if (keys.isNotEmpty())
                queryBuilder.deleteCharAt(queryBuilder.length - 1)
            return queryBuilder.toString()
        }
        // endregion

        /**
         * 添加请求的Header
         */
        fun addHeaders(builder: Request.Builder, userAgentHeader:String, yiHeader:String): Request.Builder {
            // addHeader appends, so existing headers of the same name are kept.
            builder
                .addHeader(USER_AGENT_HEADER, userAgentHeader)
                .addHeader(APP_VERSION_HEADER, yiHeader)

            return builder
        }
    }
}
