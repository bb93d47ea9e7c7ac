/*
 * A DSBridge web view that gets its dependencies from the application component when constructed
 * and registers a JsBridgeApi object. It routes page events, load errors, file-chooser requests
 * and custom-prefix URLs to a JsBridge listener. Navigation rules decide which URLs stay in the
 * view, which are reloaded with a Referer header and which go to other apps. While attached to a
 * window, it reloads the current page on every H5Url event from the event bus.
 */
package com.syvolin.base.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import com.syvolin.base.BaseApplication
import com.syvolin.base.EventBus
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.di.HttpEngine
import com.syvolin.base.h5.H5Url
import com.syvolin.base.jsbridge.JsBridgeApi
import com.syvolin.base.log.AppLogger
import com.syvolin.base.webbridge.JsBridge
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.HashMap
import javax.inject.Inject
import wendu.dsbridge.DWebView

@Keep
class YIWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : DWebView(context, attrs) {


    @Inject
    lateinit var httpEngine: HttpEngine

    @Inject
    lateinit var deviceDataSource: DeviceManager

    @Inject
    lateinit var userDataSource: UserSettings

    @Inject
    lateinit var yiStatistic: DeviceBuilder

    /**
     * Created in init before initWebview registers it; setIJavascriptListener later gives it the
     * same listener.
     */
    var jsApi: JsBridgeApi

    private var subscription: Disposable? = null

    /**
     * Null until setIJavascriptListener runs; every callback uses a safe call, so events before
     * then are dropped.
     */
    private var listener: JsBridge? = null

    init {
        // Injection runs first so that the lateinit fields are set before loadUrl reads
        // userDataSource.
        BaseApplication.getInstance().getAppComponent().injectWebView(this)
        jsApi = JsBridgeApi()
        initWebview()
    }

    private fun initWebview() {
        with(this.settings) {
            domStorageEnabled = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        this.addJavascriptObject(jsApi, null)

        webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                listener?.reload()
                AppLogger.error("page finished url = $url title = $title")
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                listener?.showMessage("onReceivedError : description = ${description}")
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                listener?.showMessage("onReceivedHttpError : errorResponse = ${errorResponse}")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                listener?.showMessage("onReceivedSslError : error?.toString() = ${error?.toString()}")
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                AppLogger.error("should not override url = $url")
                try {
                    // URLs with this prefix go to the listener together with the view and are
                    // consumed.
                    if (url != null && url.startsWith("yiiot")) {
                        listener?.injectScript(view, url)
                        return true
                    }

                    // http and https URLs without the excluded text stay in the WebView by
                    // returning false. The exception is the listed payment prefix, which goes
                    // through loadUrl so it gets the Referer header. Every other URL opens through
                    // an ACTION_VIEW intent.
                    if ((url!!.startsWith("http://") || url.startsWith("https://")) && !url.contains("meituan")) {
                        if (url.startsWith("https://wx.tenpay.com")) {
                            loadUrl(url)
                        } else {
                            return false
                        }

                    } else {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing the component and selector leaves only the browsable category
                        // and the URI to pick the handling app.
                        intent.component = null
                        intent.selector = null
                        context.startActivity(intent)
                    }
                } catch (js: Exception) {

                }

                // Reached after an intent launch, a loadUrl, or a caught exception such as no
                // matching activity; true stops the WebView loading the URL itself.
                return true
            }
        }

        webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                // 只处理完成时候的事件
                if (newProgress == 100) {
                    listener?.setOrientation(newProgress)
                    AppLogger.error("progress changed url = $url title = $title")
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)

                listener?.openUrl(title)
                AppLogger.error("on received title url = ${url} title = ${title}")
            }

            override fun onShowFileChooser(view: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                listener?.handleFileChooser(filePathCallback, fileChooserParams)
                // Returning true claims the request, so the listener is responsible for invoking
                // filePathCallback.
                return true
            }

        }
    }

    private fun registerRx() {
        subscription = EventBus.getDefault().observe(H5Url::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    AppLogger.debug("need refresh path = ${it.url}")
                    AppLogger.debug("current url = $url")
                    // The event's url is only logged; any H5Url event reloads the loaded page, and
                    // nothing happens before a first page is set.
                    if (!TextUtils.isEmpty(url)) {
                        reload()

                        AppLogger.debug("do reload")
                    }
                }
    }

    private fun unregisterRx() {
        subscription?.dispose()
    }

    @SuppressLint("JavascriptInterface")
    override fun addJavascriptInterface(`object`: Any, name: String) {
        super.addJavascriptInterface(`object`, name)
    }

    /**
     * Each load through this override, including the redirect above, sends one Referer host when
     * the user is verified and admin, and another host otherwise.
     */
    override fun loadUrl(url: String) {
        val map = HashMap<String, String>()
        if (userDataSource != null) {
            if (userDataSource.isVerified && userDataSource.isAdmin) {
                map["Referer"] = "https://sh-test-h5.vendor.example"
            } else {
                map["Referer"] = "https://app.vendor.example"
            }
        } else {
            map["Referer"] = "https://app.vendor.example"
        }

        super.loadUrl(url, map)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the dispose in onDetachedFromWindow, so each attach creates a fresh
        // subscription tied to the window lifetime.
        registerRx()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterRx()
    }

    fun setIJavascriptListener(iJavascript: JsBridge) {
        this.listener = iJavascript
        // Both the WebView callbacks and the JavaScript API object report to this single listener.
        jsApi.setListener(iJavascript)
    }
}
