/*
 * Sends a signed request through CloudApi and adapts the JSON reply to a Callback2. sendRequest
 * subscribes a JsonResponseCallback to the returned observable. That callback reads "code" and
 * "data" from the reply: the success code leads to onSuccess with the parsed data, and anything
 * else leads to onFailure with a Bundle holding fixed error text.
 */
package com.dorvania.yicamera.kami_h5.request

import android.os.Bundle
import android.text.TextUtils
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.callback.CloudApi
import com.dorvania.yicamera.callback.SafeObserver
import com.syvolin.base.http.Response
import com.syvolin.base.http.okhttp.exception.OkHttpException
import com.syvolin.log.AntsLog
import org.json.JSONObject
import org.json.JSONTokener

object HttpRequestClient {
    
    private val tag = "b"
    
    /**
     * 发送接口请求
     *
     * @param url      请求接口
     * @param method   请求方式
     * @param params   请求参数
     * @param callback 配套使用的callback
     */
    fun sendRequest(url: String, method: String, params: LinkedHashMap<String, String>?, callback: Callback2<Any>) {
        val observable = CloudApi.requestSigned(url, method, params)
        observable.subscribe(JsonResponseCallback(callback))
    }
    
    private class JsonResponseCallback internal constructor(
        private val callback: Callback2<Any>) : SafeObserver<JSONObject>() {
        
        override fun onSafeFailure(error: OkHttpException) {
            AntsLog.d(tag, "onSafeFailure${error.msg}")
            val bundle = Bundle()
            // H5ResponseCallback reads this key as responseText; the value is the same fixed text
            // on every failure path.
            bundle.putString("key_error_response", "data == null")
            callback.onFailure(error.code, bundle)
        }
        
        override fun onSafeResponse(data: JSONObject) {
            try {
                AntsLog.d(tag, "H5: RequestCenter.onSafeResponse: $data")
                // optInt yields 0 when "code" is missing or not numeric, so such a reply is
                // treated as a failure unless SuccessCode is 0.
                val code = data.optInt("code")
                val result = if (data.has("data")) {
                    val data = data.getString("data")
                    if (TextUtils.isEmpty(data)) {
                        null
                    } else {
                        // nextValue parses the text into its JSON type. For example, "{\"a\":1}"
                        // gives a JSONObject, "[1]" a JSONArray and "5" an Integer.
                        JSONTokener(data).nextValue()
                    }
                } else {
                    null
                }
                if (code == Response.SuccessCode) {
                    callback.onSuccess(code, result)
                } else {
                    // Both branches call onFailure with the same code and fixed text.
                    if (code == 54011) {
                        val bundle = Bundle()
                        bundle.putString("key_error_response", "data == null")
                        callback.onFailure(code, bundle)
                    } else {
                        val bundle = Bundle()
                        bundle.putString("key_error_response", "data == null")
                        callback.onFailure(code, bundle)
                    }
                }
            } catch (e: Exception) {
                // A parse error here is only printed, and neither callback method runs, so the
                // caller gets no completion.
                e.printStackTrace()
            }
        }
    }
}
