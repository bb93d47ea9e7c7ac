/*
 * Hosts a purchase web page and exposes native callbacks to it through PurchaseJsApi, which is
 * both the bridge returned by jsApi2 and the JavaScript interface "subscription" added once the
 * page is ready. Page scripts call in to start store billing, open a custom tab, read prices and
 * device status, and report payment or e911 authorization results. Those callbacks route the user
 * to the pay result screen, cloud management, help pages or the e911 flow, usually finishing this
 * activity. Lifecycle overrides log page timing, refresh cloud data on pause for one package, and
 * complete a stored custom-tab callback when the user returns.
 */
package com.syvolin.cloud.newCloud.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.JavascriptInterface
import androidx.browser.customtabs.CustomTabsIntent
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.uber.autodispose.AutoDispose
import com.syvolin.base.EventBus
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.h5.H5Activity
import com.syvolin.base.jsbridge.JsBridgeApi
import com.syvolin.base.log.AppLogger
import com.syvolin.base.util.KeyboardResizer
import com.syvolin.cloud.R
import com.syvolin.cloud.beans.EmptyBean
import com.syvolin.cloud.billing.PurchaseManager
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.e911.activity.EmergencyResponseActivity
import com.syvolin.cloud.e911.activity.EnterAddressActivity
import com.syvolin.cloud.newCloud.CloudModule
import com.syvolin.cloud.newCloud.bean.CloudDeviceInfo
import com.syvolin.cloud.newCloud.bean.E911Info
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo
import com.syvolin.cloud.newCloud.bean.ServiceInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.newCloud.pay.PayResultActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler

/**
 * Registered with ARouter under this path so other modules can open the page by route.
 */
@Route(path = "/cloud/webview")
open class InternationalPurchaseActivity : H5Activity() {
    /**
     * While true, onBackPressed ignores the back key and onPause skips the subscribe-failure
     * timing event.
     */
    private var paymentDone: Boolean = false
    // payment result that starts the e911 flow instead of the cloud flow
    private val paymentSuccessCode: String = "3"
    /**
     * Compared against introType and e911Type in onPause to choose the timing event; the default 0
     * matches neither, so the failure branch is checked instead.
     */
    private var pageMode: Int = 0
    private val introType: Int = 1
    private val e911Type: Int = 2
    /**
     * Paired with pendingCallback: startCustomTab sets both, and the next onResume completes the
     * callback once and clears this flag, so later resumes do not complete it again.
     */
    private var awaitingCustomTab: Boolean = false
    private var pendingCallback: CompletionHandler<String>? = null

    /**
     * Runs the E911Manager click flow with no extra arguments; used by queryE911ThenNavigate after
     * the e911 info has loaded.
     */
    private fun launchE911Flow() {
        E911Manager.instance.onE911Clicked(this, null, null, 0)
    }
    /**
     * Holds the callback from startGooglePlayBilling and hands it to PurchaseManager; each new
     * billing request replaces it.
     */
    private var billingCallback: CompletionHandler<String>? = null


    /**
     * Picks one timing event from page state. For example, with pageMode 0, paymentDone false and
     * a "path" extra (set by openSelfWithPath), the failure time is logged; with no path extra,
     * nothing is logged.
     */
    override fun onPause() {
        super.onPause()
        val path = intent.getStringExtra("path")
        if (this.pageMode == this.introType || this.pageMode == this.e911Type) {
            yiStatistic.build(this).event("PageCloudIntroductionH5").setTimeout(pageDuration)
        } else if (!this.paymentDone && !TextUtils.isEmpty(path)) {
            yiStatistic.build(this).event("PaypalSubscribeFailureTime").setTimeout(pageDuration)
        }

        // For this one package only, refreshes services and device statuses on the io scheduler;
        // results are discarded, only the first query's errors are logged, and both subscriptions
        // are disposed through scopeProvider.
        if (packageName == "com.dorvania.yicamera.yilife") {
            CloudManager.getInstance().queryAllServices().subscribeOn(Schedulers.io())
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                }, { e ->
                    AppLogger.errorWithTag(logTag, "query services error $e")
                })
            CloudManager.getInstance().queryDeviceStatuses().subscribeOn(Schedulers.io())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : BaseObserver<List<CloudDeviceInfo>>() {
                    override fun onNext(t: List<CloudDeviceInfo>) {
                    }
                })
        }

    }

    /**
     * Drops the page callback so it is not held after destroy, and detaches the keyboard resizer's
     * listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        pendingCallback = null
        noonlightClient?.removeListener()
    }

    /**
     * The only menu item added here is the skip item from onCreate, so any menu click closes the
     * page after base handling.
     */
    override fun onMenuItemClick(item: View?) {
        super.onMenuItemClick(item)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Detaches any earlier resizer's listener before replacing it, so two resizers never
        // listen at once.
        noonlightClient?.removeListener()
        noonlightClient = KeyboardResizer(this)

        // The "skip" extra adds a skip menu item whose click finishes the activity through
        // onMenuItemClick.
        if (intent.getBooleanExtra("skip", false)) {
            addTextMenu(R.string.system_skip, R.string.system_skip, 20f)
        }

        // Starts purchase observation for the current account token, which billing requests from
        // the page then report through.
        PurchaseManager.instance.observePurchases(this, userDataSource.accountInfo.token)
    }

    override fun onResume() {
        super.onResume()
        // Returning from the custom tab completes the page's callback with no value, telling the
        // script the tab was left.
        if (awaitingCustomTab) {
            pendingCallback?.complete()
            AppLogger.errorWithTag(logTag, "trigger callback $pendingCallback")
            awaitingCustomTab = false
        }
    }

    /**
     * Once paymentDone is true the back key is swallowed, keeping the user on the result page.
     */
    override fun onBackPressed() {
        if (!paymentDone) {
            super.onBackPressed()
        }
    }

    /**
     * The toolbar icon goes through the same back rule rather than finishing directly.
     */
    override fun onNavigationIconClick(view: View?) {
        onBackPressed()
    }

    /**
     * Matches by name only against all public methods of PurchaseJsApi, inherited ones included,
     * so any overload counts. For example, "startCustomTab" gives "1" and an unknown name gives
     * "0"; a reflection failure is logged and also gives "0".
     */
    override fun isJsApiSupported(method: String): String {
        try {
            purchaseJsApi.javaClass.methods.forEach {
                if (it.name == method) {
                    return "1"
                }
            }
        } catch (e: Exception) {
            AppLogger.errorWithTag(logTag, "reflect error $e")
        }
        return "0"
    }

    /**
     * Each access calls createJsApi, which logs and returns the same purchaseJsApi instance.
     */
    override val jsApi2: JsBridgeApi
        get() = createJsApi()

    override fun onPageReady() {
        super.onPageReady()
        // Adds the same bridge object under the name "subscription"; webView must already be set
        // when the page is ready.
        webView!!.addJavascriptInterface(purchaseJsApi, "subscription")
    }

    override val logTag: String
        get() = TAG

    /**
     * Open so a subclass can supply a different bridge for jsApi2.
     */
    protected open fun createJsApi(): H5Activity.DefaultJsApi {
        AppLogger.error("use e911 js api")
        return purchaseJsApi
    }

    private val purchaseJsApi = PurchaseJsApi()

    /**
     * Opens the pay result screen with the order code and closes this page.
     */
    private fun startPayResult(data: String) {
        startActivity(Intent(this, PayResultActivity::class.java).putExtra("orderCode", data))
        finish()
    }

    /**
     * Methods marked JavascriptInterface are called by the WebView on a background thread, so
     * those touching views or activities hand work to the UI thread through runOnUiThread or
     * handler.post.
     */
    open inner class PurchaseJsApi : H5Activity.DefaultJsApi() {

        /**
         * Opens a new copy of this activity; the "path" extra it sets is what onPause uses to tell
         * a purchase page from an intro page.
         */
        private fun openSelfWithPath(path: Any) {
            startActivity(Intent(this@InternationalPurchaseActivity, InternationalPurchaseActivity::class.java).putExtra("path", path.toString()))
        }

        private fun queryFreeCloudsAndDevices(instance: InternationalPurchaseActivity) {
            showLoading()
            // Builds a comma-separated list of cached device names. For example, devices "A" and
            // "B" give "A,B," and the trailing comma is then removed to give "A,B".
            val devices = StringBuilder()
            deviceDataSource.cachedDevices.forEach { deviceInfo: DeviceInfo2 ->
                devices.append(deviceInfo.name).append(",")
            }
            // With no cached devices the query is skipped and the loading view is dismissed at
            // once.
            if (devices.isEmpty()) {
                dismissLoading()
                return
            }
            devices.deleteCharAt(devices.length - 1)
            // The zero-delay timer moves the query off the calling thread; the result is only used
            // to dismiss the loading view.
            Observable.timer(0, TimeUnit.SECONDS)
                .flatMap {
                    CloudManager.getInstance().queryFreeCloudInfos(devices.toString())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : BaseObserver<List<FreeCloudInfo>>() {
                    override fun onNext(t: List<FreeCloudInfo>) {
                        dismissLoading()
                    }

                    override fun onError(e: Throwable) {
                        dismissLoading()
                    }

                })
        }

        private fun queryServicesAndRefresh(instance: InternationalPurchaseActivity) {
            instance.showLoading()
            Observable.timer(0, TimeUnit.SECONDS)
                .flatMap {
                    // The order of checks decides the cloud code: the kamihome package wins first,
                    // then platform codes, then the yilife package, else the default.
                    var origin = CloudConstants.CloudConfigManager.getDefaultCloudCode()
                    if (packageName == "com.yitechnology.kamihome") {
                        origin = CloudConstants.CloudConfigManager.getKamihomeCloudCode()
                    } else if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getYihomeCloudCode()) {
                        origin = CloudConstants.CloudConfigManager.getYihomeCloudCode()
                    } else if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getOtherCloudCode()) {
                        origin = CloudConstants.CloudConfigManager.getOtherCloudCode()
                    } else if (packageName == "com.dorvania.yicamera.yilife") {
                        origin = CloudConstants.CloudConfigManager.getYilifeCloudCode()
                    }

                    // zipWith waits for both the trial check and the service list and emits only
                    // the list, so loading is dismissed after both finish or either fails.
                    CloudManager.getInstance().checkTrialStatus(origin).zipWith(CloudManager.getInstance().queryAllServices()) { _: Boolean, t2: List<ServiceInfo> ->
                        t2
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : BaseObserver<List<ServiceInfo>>() {
                    override fun onNext(t: List<ServiceInfo>) {
                        instance.dismissLoading()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        instance.dismissLoading()
                    }

                })
        }

        @JavascriptInterface
        override fun startNewPage(any: Any) {
            runOnUiThread { openSelfWithPath(any) }
        }

        /**
         * Returns RESULT_OK with finish_parent_activity so the caller can close too; the statistic
         * is sent after finish is requested.
         */
        @JavascriptInterface
        fun paymentSuccess() {
            val intent = Intent()
            intent.putExtra("finish_parent_activity", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
            yiStatistic.build(this@InternationalPurchaseActivity).event("SubscribeSuccessPageClickBack").param("result", "success").send()
        }

        @JavascriptInterface
        fun paymentFail(json: Any) {
            finish()
        }

        /**
         * On success starts the e911 flow but leaves this page open; on failure a network error
         * toast is shown.
         */
        private fun queryE911ThenNavigate(instance: InternationalPurchaseActivity) {
            instance.showLoading()
            E911Manager.instance.requestE911Info()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable((scopeProvider)))
                .subscribe(object : BaseObserver<E911Info>() {
                    override fun onNext(t: E911Info) {
                        dismissLoading()
                        launchE911Flow()
                    }
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissLoading()
                        AppLogger.error("discover get e911 info error $e")
                        helper.showToast(R.string.network_failed_request)
                    }
                })
        }

        @JavascriptInterface
        fun toAppE911ServiceList(json: Any) {
            runOnUiThread {
                queryE911ThenNavigate(this@InternationalPurchaseActivity)
            }
        }

        /**
         * Marks the service as checked, then branches on whether the module needs purchase, the
         * package, the login state and the platform; the package check comes before the login
         * checks.
         */
        @JavascriptInterface
        fun toAppBindDevice(orderCode: Any) {
            val cloudManager = CloudManager.getInstance()
            cloudManager.isServiceChecked = true

            if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.needBuy) {
                // With an open web view and a non-empty order code, goes to the pay result screen
                // and returns early; other needBuy cases broadcast an EmptyBean.
                if (cloudManager.isWebviewOpened() && orderCode.toString().isNotEmpty()) {
                    startPayResult(orderCode.toString())
                    finish()
                    return
                }
                EventBus.getLocalBroadcaster().post2(EmptyBean())
            } else
                if (packageName == "com.dorvania.yicamera.yilife" || packageName == "com.yitechnology.kamihome") {
                    cloudManager.openHelpPage()
                } else if (!userDataSource.isLoggedIn && com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == "yihome") {
                    cloudManager.openHelpPage()
                } else if (userDataSource.isLoggedIn) {
                    cloudManager.openCloudManage()
                } else {
                    val intent = Intent(this@InternationalPurchaseActivity, CloudManagementActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    AppLogger.error("payment success new flag = " + cloudManager.isPurchaseOpened())
                    intent.putExtra("NEW_PAYMENT", cloudManager.isPurchaseOpened())
                    startActivity(intent)
                }
            // Every branch except the early return reaches this finish.
            finish()
        }

        @JavascriptInterface
        fun toAppBabyServiceList(json: Any) {
            // Opens the baby service list by ARouter route; the argument is not used.
            ARouter.getInstance().build("/baby/service").navigation()
        }

        @JavascriptInterface
        override fun sendEvent(message: Any) {
            // Only these two event names are handled; others are ignored. handler.post moves the
            // queries onto the UI thread.
            when (message.toString()) {
                "CloudPaymentSuccess" -> {
                    handler.post {
                        queryServicesAndRefresh(this@InternationalPurchaseActivity)
                    }
                }
                "DeviceActiveSuccess" -> {
                    handler.post {
                        queryFreeCloudsAndDevices(this@InternationalPurchaseActivity)
                    }
                }
            }
        }

        @JavascriptInterface
        override fun getIsAppImplementFunc(method: Any): String {
            return isJsApiSupported(method.toString())
        }

        @JavascriptInterface
        fun startGooglePlayBilling(json: Any, callback: CompletionHandler<String>) {
            // An empty argument starts nothing and never completes the callback.
            if (json.toString().isNotEmpty()) {
                AppLogger.debug(json.toString())
                billingCallback = callback
                PurchaseManager.instance.requestPurchase(
                    this@InternationalPurchaseActivity,
                    json.toString(),
                    billingCallback!!
                )
            }
        }

        @JavascriptInterface
        fun startCustomTab(json: Any, callback: CompletionHandler<String>) {
            // The callback is stored before the tab launches so onResume can complete it when the
            // user returns; the argument is used as the URL.
            pendingCallback = callback
            awaitingCustomTab = true
            val intent = CustomTabsIntent.Builder()
                .build()
            intent.launchUrl(this@InternationalPurchaseActivity, Uri.parse(json.toString()))
        }

        @JavascriptInterface
        fun getGooglePrices(json: Any): String {
            // Returns the price JSON held by PurchaseManager; the argument is not used.
            return PurchaseManager.instance.getGooglePricesJson()
        }

        @JavascriptInterface
        fun getGooglePlayBilling(json: Any): String {
            var billing = ""
            // Returns an empty string when the argument is empty.
            if (json.toString().isNotEmpty()) {
                AppLogger.debug(json.toString())
                billing = PurchaseManager.instance.getBillInfoJson(json.toString())
            }
            return billing
        }

        @JavascriptInterface
        fun isSupportGooglePlay(json: Any): Boolean {
            return true
        }

        @JavascriptInterface
        fun isSupportLocalPay(json: Any): Boolean {
            return true
        }

        @JavascriptInterface
        fun getDeviceOnlineStatus(method: Any): String {
            // Builds a JSON object mapping each cached device's coverUrl to its isSharing flag;
            // duplicate keys keep the last value, and no devices give "{}".
            val deviceJson = JSONObject()
            deviceDataSource.cachedDevices.forEach { deviceInfo: DeviceInfo2 ->
                deviceJson.put(deviceInfo.coverUrl, deviceInfo.isSharing)
            }
            return deviceJson.toString()
        }

        @JavascriptInterface
        open fun copyString(data: Any): String {
            return "1"
        }

        /**
         * On success starts the e911 flow and closes this page. On failure it starts
         * EmergencyResponseActivity with EnterAddressActivity on top, flagged NEW_PAYMENT, and
         * still closes.
         */
        private fun checkE911Info(instance: InternationalPurchaseActivity) {
            instance.showLoading()
            E911Manager.instance.requestE911Info()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(instance.scopeProvider))
                .subscribe(object : BaseObserver<E911Info>() {
                    override fun onNext(t: E911Info) {
                        instance.dismissLoading()
                        E911Manager.instance.onE911Clicked(instance, null, null, 0)
                        instance.finish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        instance.dismissLoading()
                        startActivities(
                            arrayOf(Intent(instance, EmergencyResponseActivity::class.java),
                                Intent(instance, EnterAddressActivity::class.java).putExtra("NEW_PAYMENT", true)))
                        instance.finish()
                    }
                })
        }

        @JavascriptInterface
        fun e911AuthSuccess(json: Any) {
            runOnUiThread {
                checkE911Info(this@InternationalPurchaseActivity)
            }
        }

        @JavascriptInterface
        fun e911AuthFail(json: Any) {
            finish()
        }

        @JavascriptInterface
        open fun paymentSuccess(json: Any) {
            if (paymentSuccessCode == json.toString()) {
                runOnUiThread { queryE911ThenClose(this@InternationalPurchaseActivity) }
            } else {
                val cloudManager = CloudManager.getInstance()
                cloudManager.isServiceChecked = true

                if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.needBuy) {
                    EventBus.getLocalBroadcaster().post2(EmptyBean())
                } else
                    if (packageName == "com.dorvania.yicamera.yilife" || packageName == "com.yitechnology.kamihome") {
                        CloudManager.getInstance().openHelpPage()
                    } else if (!userDataSource.isLoggedIn && com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == "yihome") {
                        CloudManager.getInstance().openHelpPage()
                    } else if (userDataSource.isLoggedIn) {
                        if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform != "yihome") {
                            CloudManager.getInstance().openCloudManage()
                        }
                    } else {
                        val intent = Intent(this@InternationalPurchaseActivity, CloudManagementActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        AppLogger.error("payment success new flag = " + CloudManager.getInstance().isPurchaseOpened())
                        intent.putExtra("NEW_PAYMENT", CloudManager.getInstance().isPurchaseOpened())
                        startActivity(intent)
                    }
                finish()
            }
        }

        /**
         * On success broadcasts an e911 DeviceInfo2, starts the e911 flow and sets
         * finish-after-auth. On failure dismisses loading and closes the page.
         */
        private fun queryE911ThenClose(instance: InternationalPurchaseActivity) {
            instance.showLoading()
            E911Manager.instance.requestE911Info()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable((scopeProvider)))
                .subscribe(object : BaseObserver<E911Info>() {
                    override fun onNext(t: E911Info) {
                        EventBus.getLocalBroadcaster().post2(com.syvolin.cloud.e911.model.DeviceInfo2())
                        E911Manager.instance.onE911Clicked(instance, null, null, 0)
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

    companion object {
        /**
         * Returned by logTag for this activity's log lines.
         */
        private const val TAG = "InternationalPurchaseActivity"
    }
}
