/*
 * Rewrites JSON response bodies so every object has a data field. When that field is missing, a
 * copy of the whole object minus code is stored there, so {"code":1,"msg":"x"} becomes
 * {"code":1,"msg":"x","data":{"msg":"x"}}.
 */
package com.syvolin.base.http

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

/**
 * 对服务器返回的数据做处理，没有data字段时把除code以外的字段放入data字段
 */
class DataWrapInterceptor : Interceptor {

    /**
     * 解析响应数据
     *
     * @param chain 相关处理器
     * @return 响应的具体内容
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val response = chain.proceed(chain.request())
        val responseBody = response.body()
        var newBody = responseBody
        if (responseBody != null) { // just return response code on empty body
            // string() consumes the body, so a new body must be built from the text in every path,
            // including non-object text.
            val body = responseBody.string()
            try {
                val jsonObj = JSONObject(body)
                // opt returns null only when the key is absent; an explicit JSON null value is
                // kept.
                if (jsonObj.opt("data") == null) {
                    jsonObj.put("data", copyWithoutCode(jsonObj))
                }
                newBody = ResponseBody.create(responseBody.contentType(), jsonObj.toString())
            } catch (ex: JSONException) {
                newBody = ResponseBody.create(responseBody.contentType(), body)
            }
        }
        return response.newBuilder().body(newBody).build()
    }

    @Throws(JSONException::class)
    private fun copyWithoutCode(src: JSONObject): JSONObject {
        val dest = JSONObject(src.toString())
        dest.remove("code")
        return dest
    }
}
