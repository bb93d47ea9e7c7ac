/*
 * Hosts the e911 web flow in a web view and exposes one bridge object to the page under the name
 * "subscription", through which the page reports navigation, payment and authorization outcomes.
 * Each page-ready or page-loaded callback checks the URL or title for a fixed substring and, on a
 * match, shows the keyboard and replaces the KeyboardResizer; otherwise it removes the current
 * resizer's listener. After payment or authorization succeeds, the bridge asks E911Manager for
 * fresh E911 info on the main thread. It then either refreshes state and stays open, or finishes,
 * and some failures open address entry instead.
 */
package com.syvolin.cloud.e911.activity

import com.syvolin.base.jsbridge.JsBridgeApi
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.alibaba.android.arouter.facade.annotation.Route
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.h5.H5Activity
import com.syvolin.base.util.KeyboardResizer
import com.syvolin.base.EventBus
import com.syvolin.base.log.AppLog
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.e911.model.DeviceInfo2
import com.syvolin.cloud.newCloud.bean.E911Info
import io.reactivex.android.schedulers.AndroidSchedulers

@Route(path = "/e911/webview")
class E911Activity : H5Activity() {
    /**
     * paymentSuccess compares the page's argument, as a string, with this value: a match refreshes
     * authorization and keeps the activity open, while any other value finishes it.
     */
    private val e911Type = "3"
    /**
     * This one instance is both registered with the web view and returned from jsApi2, so both
     * paths reach the same handlers.
     */
    private var jsBridge = JsBridge()

    private fun showKeyboard() {
        AppLog.debug("show keyboard")
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        doInUI { imm.showSoftInput(webView, 0) }
    }

    override fun onPageReady() {
        super.onPageReady()
        // Registration repeats on every page-ready callback, so each newly loaded page gets the
        // bridge under "subscription".
        this.webView!!.addJavascriptObject(jsBridge, "subscription")
        if (currentUrl!!.contains("noonlight")) {
            showKeyboard()
            // The old resizer's listener is removed before a new one is created, so at most one
            // resizer stays attached to this activity.
            noonlightClient?.removeListener()
            noonlightClient = KeyboardResizer(this)
        } else {
            // Only the listener is removed here; the field still holds the old resizer until a
            // matching page replaces it.
            noonlightClient?.removeListener()
        }
    }

    override fun onPageLoaded(view: WebView?, title: String?) {
        // This repeats the page-ready check using the page title instead of the URL, and it runs
        // before the base class handles the load.
        if (title!!.contains("noonlight")) {
            showKeyboard()
            noonlightClient?.removeListener()
            noonlightClient = KeyboardResizer(this)
        } else {
            noonlightClient?.removeListener()
        }
        super.onPageLoaded(view, title)
    }

    override val jsApi2: JsBridgeApi
        get() {
            // This logs at error level on every access, even though it only returns the shared
            // bridge.
            AppLog.error("use e911 js api")
            return jsBridge
        }

    override fun onBackPressed() {
        // Back steps through the web view's history first and closes the activity only when there
        // is no earlier page.
        if (this.webView!!.canGoBack()) {
            this.webView?.goBack()
        } else {
            finish()
        }
    }


    override fun onNavigationIconClick(view: View?) {
        finish()
    }

    inner class JsBridge : DefaultJsApi() {

        @JavascriptInterface
        override fun startNewPage(any: Any) {
            // JavascriptInterface methods are called off the main thread, so finishing and
            // starting the activity are posted to the UI thread. The new instance receives the
            // argument's string form as its "path" extra.
            runOnUiThread {
                finish()
                val intent=Intent(this@E911Activity,E911Activity::class.java);
                intent.putExtra("path",any.toString())

                startActivity(intent)
            }
            
        }

        @JavascriptInterface
        fun paymentSuccess(any: Any) {
            // For example, a page call of paymentSuccess(3) or paymentSuccess("3") refreshes,
            // while paymentSuccess(4) finishes.
            if (e911Type == any.toString()) {
                runOnUiThread { queryAuthAndRefresh() }
            } else {
                finish()
            }
        }

        @JavascriptInterface
        fun paymentFail(any: Any) {
            finish()
        }

        @JavascriptInterface
        fun e911AuthFail(any: Any) {
            finish()
        }

        @JavascriptInterface
        fun e911AuthSuccess(any: Any) {
            runOnUiThread { queryAuthAndFinish() }
        }

        /**
         * Runs after the page reports successful authorization. Success hands control to
         * E911Manager.onE911Clicked and closes the web view. An error opens the address list with
         * address entry on top, marked NEW_PAYMENT, so backing out of entry lands on the list.
         */
        private  fun queryAuthAndFinish() {
            showLoading()
            E911Manager.instance.requestE911Info()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(this@E911Activity.scopeProvider))
                .subscribe(object : BaseObserver<E911Info>() {
                    override fun onNext(tEntity: E911Info) {
                        dismissLoading()
                        E911Manager.instance.onE911Clicked(this@E911Activity, null, null, 0)
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissLoading()
                        this@E911Activity.startActivities(
                            arrayOf(
                                Intent(
                                    this@E911Activity,
                                    EmergencyResponseActivity::class.java
                                ),
                                Intent(this@E911Activity, EnterAddressActivity::class.java)
                                    .putExtra("NEW_PAYMENT", true)
                            )
                        )
                        finish()
                    }
                })
        }

        /**
         * Unlike queryAuthAndFinish, success leaves this activity open. It posts a DeviceInfo2
         * event, calls onE911Clicked and sets finishAfterAuth on E911Manager. Only an error
         * finishes here.
         */
        private fun queryAuthAndRefresh() {
            showLoading()
            E911Manager.instance.requestE911Info()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(this@E911Activity.scopeProvider))
                .subscribe(object : BaseObserver<E911Info>() {
                    override fun onNext(tEntity: E911Info) {
                        dismissLoading()
                        EventBus.getDefault().post(DeviceInfo2())
                        E911Manager.instance.onE911Clicked(this@E911Activity, null, null, 0)
                        E911Manager.instance.setFinishAfterAuth(true)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissLoading()
                        finish()
                    }
                })
        }
    }
}
