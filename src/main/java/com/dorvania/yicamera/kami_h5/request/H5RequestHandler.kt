/*
 * Carries HTTP requests that arrive through the dsbridge interface to the signed cloud API and
 * answers with JSON text. handleRequest normalizes the path and takes parameters from the query
 * string for GET, or from the JSON body for POST and PUT. It URL-decodes them and hands them to
 * HttpRequestClient.sendRequest together with an H5ResponseCallback. That callback wraps each
 * outcome as responseText plus statusCode and completes the bridge handler with it.
 */
package com.dorvania.yicamera.kami_h5.request

import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.alibaba.fastjson.parser.Feature
import com.dorvania.yicamera.alert.api.Callback2
import com.syvolin.base.http.Response
import com.syvolin.log.AntsLog
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler
import java.net.URLDecoder

object H5RequestHandler {
    
    private val tag = "a"
    private val getMethod = "GET"
    private val postMethod = "POST"
    private val putMethod = "PUT"
    
    /**
     * 对集合中的值进行URL解码
     */
    fun decodeValues(map : LinkedHashMap<String, String>): LinkedHashMap<String, String> {
        // Decodes in place and returns the same map. Replacing the value of an existing key is not
        // a structural change, so iterating the keys while writing is allowed.
        for (key in map.keys) {
            val encodeValue = map[key]
            val value = URLDecoder.decode(encodeValue, "UTF-8")
            map[key] = value
        }
        return map
    }
    
    /**
     * 将请求url对输入参数进行解析，存入map中
     * @param url 请求url
     * @return 参数map
     */
    fun parseQuery(url: String): LinkedHashMap<String, String> {
        // Example: "/a?x=1&y=&z" gives x to "1", y to "" and z to "". A URL without "?" gives an
        // empty map. A piece that does not split into exactly two parts, such as "a=b=c", maps its
        // name to "".
        val query = url.split("?").getOrElse(1) { "" }
        val map = LinkedHashMap<String, String>()
        
        // map is used only for its side effect. Trailing empty pieces are dropped, so "x=1&"
        // yields a single entry.
        query.split(Regex("&")).dropLastWhile { it.isEmpty() }.map {
            val params = it.split(Regex("=")).dropLastWhile { part -> part.isEmpty() }
            if (params.size == 2) {
                map[params[0]] = params[1]
            } else {
                map[params[0]] = ""
            }
        }
        return map
    }
    
    fun handleRequest(requestData : JSONObject, handler : CompletionHandler<Any>) {
        var url = requestData.getString("url")
        if (url.startsWith("file://")) {
            url = url.replace("file://", "")
        }
        if (!url.startsWith("/")) {
            url = "/$url"
        }
        val method = requestData.getString("method")
        var params : LinkedHashMap<String, String>? = null
        
        if (method.equals(postMethod, true) || method.equals(putMethod, true)) {
            // OrderedField keeps the body's field order in the LinkedHashMap, so parameters are
            // sent in the same order they arrived.
            params = JSON.parseObject(requestData.getString("body"), object : TypeReference<LinkedHashMap<String, String>>(){}, Feature.OrderedField)
        } else if (method.equals(getMethod, true)) {
            params = parseQuery(url)
            // For GET the query moves into params and only the path is sent. For methods other
            // than GET, POST and PUT, params stays null and the URL keeps its query.
            url = url.split("?")[0]
        }
        params?.let {
            decodeValues(it)
        }
    
        HttpRequestClient.sendRequest(url, method, params, H5ResponseCallback(handler))
    }
    
    private class H5ResponseCallback(
        private val handler : CompletionHandler<Any>
    ) : Callback2<Any>() {
        
        override fun onFailure(code: Int, bundle: Bundle) {
            AntsLog.d(tag, "YiH5HttpClientHelper.onFailure : $code")
            handler.complete(
                JSONObject(
                    HashMap<String, Any?>().apply {
                        put("responseText", bundle.get("key_error_response"))
                        put("statusCode", code)
                    }
                ).toString()
            )
        }
        
        override fun onSuccess(code: Int, data: Any?) {
            AntsLog.d(tag, "YiH5HttpClientHelper.onSuccess : $code")
            AntsLog.d(tag, "YiH5HttpClientHelper.onSuccess : $data")
            handler.complete(
                JSONObject(
                    HashMap<String, Any?>().apply {
                        // When data is null the numeric code is sent as responseText. The API
                        // success code is reported as 200, and any other code passes through
                        // unchanged.
                        put("responseText", data?: code)
                        put("statusCode", if (code == Response.SuccessCode) 200 else code)
                    }
                ).toString()
            )
        }
    }
}
