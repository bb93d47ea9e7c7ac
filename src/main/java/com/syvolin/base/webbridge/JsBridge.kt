/*
 * Declares the native operations a web page can call. Some return a nullable string at once, some
 * only act, and requestData and requestAsync reply later through the handler.
 */
package com.syvolin.base.webbridge

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.json.JSONException
import wendu.dsbridge.CompletionHandler

/**
 * Web page calls arrive through these methods; callbacks use dsbridge's CompletionHandler.
 */
interface JsBridge {
    fun queryInfo(obj: Any): String?
    fun finish()
    fun copyText(str: String)
    fun showMessage(str: String)
    fun openUrl(url: String?)
    fun reload()
    fun setOrientation(orientation: Int)
    fun openWindow(obj: Any)
    fun injectScript(webView: WebView?, script: String?)
    fun isSupport(name: String): String?
    fun handleFileChooser(
        valueCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    )

    fun saveData(obj: Any)
    /**
     * The result goes back through the handler rather than a return value.
     */
    fun requestData(obj: Any, handler: CompletionHandler<String>)
    fun requestAsync(obj: Any, handler: CompletionHandler<String>)
    fun sendEvent(obj: Any)

    /**
     * Callers must catch a JSONException raised while encoding.
     */
    @Throws(JSONException::class)
    fun encodeParams(obj: Any): String?
}
