/*
 * Hosts the domestic face-detection purchase web page and carries out the WeChat Pay and Alipay
 * payments it asks for, both one-time and auto-renew. The page calls the PurchaseJsBridge methods.
 * Each payment method records the order code, the pay type and the page's callback, fetches signed
 * payment data from CloudManager, then hands off to the WeChat SDK or AliPayTask. Results come
 * back through onPayResult, either from an EventBus CounterHolder event or from the Alipay task.
 * onPayResult checks the order with the server, then either answers the stored callback with a
 * JSON status or opens PayResultActivity. A poll started from onRestart covers WeChat auto-renew.
 */
package com.syvolin.cloud.newCloud.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.dorvania.yicamera.l.a.Config
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.uber.autodispose.AutoDispose
import com.syvolin.base.EventBus
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.h5.H5Activity
import com.syvolin.base.http.RetrofitUtil
import com.syvolin.base.jsbridge.JsBridgeApi
import com.syvolin.base.log.AppLogger
import com.syvolin.cloud.R
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.CloudModule
import com.syvolin.cloud.newCloud.bean.WechatPayInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.newCloud.device.CounterHolder
import com.syvolin.cloud.newCloud.pay.AliPayTask
import com.syvolin.cloud.newCloud.pay.PayResultActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler

@Route(path = "/cloud/face/webview_china")
class ChinaFacePurchaseActivity : InternationalPurchaseActivity(), AliPayTask.PayResultCallback {

    /**
     * Intent key and source values that callers use to say where the page was opened from;
     * onCreate compares the source with cameraSettingSource to choose the statistics event names.
     */
    companion object {
        private var intentFromFaceKey = "INTENT_FROM_FACE"
        private var defaultSource = 0 //默认首页
        private var cameraSettingSource = 1//相机设置页

        fun getIntentFromFaceKey(): String {
            return intentFromFaceKey
        }

        fun getDefaultSource(): Int {
            return defaultSource
        }

        fun getCameraSettingSource(): Int {
            return cameraSettingSource
        }
    }

    /**
     * Callback of the most recent payment request from the page; each pay method overwrites it, so
     * only the last request gets the status JSON.
     */
    private var jsCallback2: CompletionHandler<String>? = null
    /**
     * Order code of the payment in progress, set by each pay entry point and by
     * toAppCloudBuyBindDevicePage; it is required before any status query is made.
     */
    private var orderCode: String? = null
    /**
     * True while a delayed status check from startDelayedPayCheck is pending, so that a second
     * unpaid reply ends polling instead of scheduling another check.
     */
    private var awaitingPayResult = false
    private var payEventSubscription: Disposable? = null
    private var fromSource = 0
    private var startTime= 0L
    private val statusKey = "status"
    /**
     * Read from the "isNewBuy" extra; when true, a verified payment opens the result page rather
     * than answering the page callback (except for the main-app path in onPayResult).
     */
    private var isNewBuy = false
    /**
     * Single bridge instance, so createJsApi and reflection in isJsApiSupported both see the same
     * PurchaseJsBridge class.
     */
    private val jsApi = PurchaseJsBridge()
    private val logTag2 = "ChinaFacePurchaseActivity"
    /**
     * Created and registered in onCreate and detached in onDestroy; any pay call before onCreate
     * would hit an uninitialised lateinit.
     */
    private lateinit var wxApi: IWXAPI
    private var uid:String? = null
    /**
     * Returns the shared bridge instance instead of building a new one, and logs each time it is
     * asked for.
     */
    override fun createJsApi(): H5Activity.DefaultJsApi {
        AppLogger.debugWithTag(logTag, "use china purchase js api")
        return jsApi
    }

    override val logTag: String
        get() = logTag2

    /**
     * Delegates to createJsApi on every read, so each access also writes the debug log.
     */
    override val jsApi2: JsBridgeApi
        get() = createJsApi()

    /**
     * Answers the page's feature probe by reflecting over the public methods of PurchaseJsBridge,
     * inherited ones included, and matching by name only; overloads and parameter types are
     * ignored. Returns "1" on a match, and "0" when there is no match or reflection throws.
     */
    override fun isJsApiSupported(method: String): String {
        try {
            val methods = jsApi::class.java.methods
            for (m in methods) {
                if (m.name == method) {
                    return "1"
                }
            }
        } catch (e: Exception) {
            AppLogger.errorWithTag(logTag, "reflect error $e")
        }
        return "0"
    }

    /**
     * Probes for Alipay by asking the package manager whether any activity handles the alipays
     * scheme URI; nothing is launched.
     */
    private fun isAlipayInstalled(context: Context): Boolean {
        //获取到支付宝的uri
        val installAlipay = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("alipays://platformapi/startApp")
        ).resolveActivity(context.packageManager) != null

        // Tells the user before the caller aborts, so every pay entry point that bails out here
        // gives feedback without completing the page callback.
        if (!installAlipay) {
            helper.showMessage(R.string.payment_buy_no_alipay)
        }
        return installAlipay
    }

    /**
     * Detects WeChat by scanning the installed package list for the WeChat package name and
     * stopping at the first match; it shows a message when none is found.
     */
    private fun isWechatInstalled(context: Context): Boolean {
        val packageInfos = context.packageManager.getInstalledPackages(0)
        var packageInfo: PackageInfo? = null
        for (info in packageInfos) {
            if (info.packageName == "com.tencent.mm") {
                packageInfo = info
                break
            }
        }
        val installedWeiXin = packageInfo != null
        if (!installedWeiXin) {
            helper.showMessage(R.string.payment_buy_no_wechat)
        }
        return installedWeiXin
    }

    /**
     * Routes every CounterHolder event posted on EventBus to onPayResult on the main thread, using
     * the event's count as the status code. AutoDispose ties the subscription to the activity
     * scope, and disposePayEvents also disposes it explicitly.
     */
    private fun subscribePayEvents() {
        payEventSubscription = EventBus.getDefault().toObservable(CounterHolder::class.java)
            .observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable<CounterHolder>(scopeProvider)).subscribe {
                onPayResult(it.count)
            }

    }

    private fun disposePayEvents() {
        payEventSubscription?.dispose()
    }

    /**
     * Passes the current order code to PayResultActivity and finishes this activity, so the stored
     * page callback is left uncompleted on this path.
     */
    private fun openPayResultPage() {
        val intent = Intent(this, PayResultActivity::class.java)
        intent.putExtra("orderCode", orderCode)
        startActivity(intent)
        finish()
    }

    /**
     * Asks the server for the order status and takes one of three outcomes. Status 30, which the
     * code logs as paid, either opens the result page when CloudManager reports its webview as
     * opened, or completes the callback with 5000. An unpaid reply completes with 5005 if a
     * delayed check was already pending; otherwise it schedules one more check. A request error
     * completes with 5001.
     */
    fun checkPayStatus(code: String) {
        showLoading()
        // One JSON object per call, so accumulate adds the status key only once per reply.
        val obj = JSONObject()
        CloudManager.getInstance().getOrderStatus(code).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object
            : BaseObserver<String>() {
            override fun onNext(status: String) {
                dismissLoading()
                // toInt throws on a non-numeric status, and that exception is raised inside the
                // observer rather than sent to onError.
                if (status.toInt() == 30) {
                    Log.i("TAG", "支付成功!")
                    awaitingPayResult = false
                    if (CloudManager.getInstance().isWebviewOpened()) {
                        openPayResultPage()
                    } else {
                        obj.accumulate(statusKey, 5000)
                        jsCallback2?.complete(obj.toString())
                    }
                } else {
                    // Worked example from onRestart: the first check runs with the flag false,
                    // gets an unpaid status and schedules a second check 5 s later with the flag
                    // set. If that check is still unpaid, the page receives 5005 and polling
                    // stops. At most two queries are made per restart.
                    if (awaitingPayResult) {
                        obj.accumulate(statusKey, 5005)
                        jsCallback2?.complete(obj.toString())
                        awaitingPayResult = false
                    } else {
                        startDelayedPayCheck()
                    }
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                dismissLoading()
                awaitingPayResult = false
                obj.accumulate(statusKey, 5001)
                jsCallback2?.complete(obj.toString())
            }
        })
    }

    /**
     * Sets the flag before the null check, so it stays true even when no check is posted because
     * the order code is empty.
     */
    fun startDelayedPayCheck() {
        awaitingPayResult = true
        if (!orderCode.isNullOrEmpty()) {
            showLoading()
            // A Handler bound to the main thread's looper, since this runs on the main thread. The
            // order code is read again when the 5000 ms delay fires, so a newer payment started in
            // between is the one that gets checked.
            Handler().postDelayed({
                dismissLoading()
                checkPayStatus(orderCode!!)
            }, 5000)
        }
    }

    /**
     * Selects which server query onPayResult uses and whether onRestart polls. It defaults to
     * wechatPayType (0) until a pay method sets it.
     */
    private var payType = 0
    private val wechatPayType = 0
    private val alipayType = 1
    private val wechatAutoRenewType = 2
    private val alipayAutoRenewType = 3

    /**
     * Entry for payment results from the EventBus subscription and, through PayResultCallback,
     * from AliPayTask. Any code other than 5000, or a missing order code, goes back to the page
     * unchanged. For 5000, the order is first queried with the server, and the query depends on
     * payType. The reply body is ignored: only success or failure of the request matters. On error
     * the page still gets the original code.
     */
    override fun onPayResult(code: Int) {
        val obj = JSONObject()
        // The status JSON is built once from the incoming code and reused by every branch, so the
        // page always sees the code that arrived here, never a server value.
        obj.accumulate(statusKey, code)
        AppLogger.debugWithTag(logTag, "on pay result $code")
        if (code == 5000) {
            if (orderCode != null) {
                showLoading()
                // wechatPayType uses queryOrderStatus and wechatAutoRenewType uses
                // queryCloudOrder. Both Alipay types fall to the else branch, which uses
                // getOrderDetail.
                when (payType) {
                    wechatPayType -> {
                        CloudManager.getInstance().queryOrderStatus(orderCode!!).observeOn(AndroidSchedulers.mainThread())
                            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object : BaseObserver<String>() {
                                override fun onNext(result: String) {
                                    dismissLoading()
                                    // When the module platform equals the main app type, the
                                    // result always goes back to the page and the result page is
                                    // never opened on this path.
                                    if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getMainAppType()) {
                                        jsCallback2?.complete(obj.toString())
                                    }else {
                                        // Otherwise the result page replaces the callback if
                                        // CloudManager reports its webview as opened or the screen
                                        // was started as a new buy.
                                        if(CloudManager.getInstance().isWebviewOpened() || isNewBuy){
                                            openPayResultPage()
                                        }else {
                                            jsCallback2?.complete(obj.toString())
                                        }
                                    }
                                }

                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    dismissLoading()
                                    jsCallback2?.complete(obj.toString())
                                }
                            })
                    }
                    // Unlike the other two branches, the auto-renew path does not check the
                    // platform before choosing between the result page and the callback.
                    wechatAutoRenewType -> {
                        CloudManager.getInstance().queryCloudOrder(orderCode!!).observeOn(AndroidSchedulers.mainThread())
                            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object : BaseObserver<String>() {
                                override fun onNext(t: String) {
                                    dismissLoading()
                                    if(CloudManager.getInstance().isWebviewOpened() || isNewBuy){
                                        openPayResultPage()
                                    }else {
                                        jsCallback2?.complete(obj.toString())
                                    }
                                }

                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    dismissLoading()
                                    jsCallback2?.complete(obj.toString())
                                }
                            })
                    }
                    else -> {
                        CloudManager.getInstance().getOrderDetail(orderCode!!).observeOn(AndroidSchedulers.mainThread())
                            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object : BaseObserver<String>() {
                                override fun onNext(t: String) {
                                    dismissLoading()

                                    if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getMainAppType()) {
                                        jsCallback2?.complete(obj.toString())
                                    }else {
                                        if(CloudManager.getInstance().isWebviewOpened() || isNewBuy){
                                            openPayResultPage()
                                        }else {
                                            jsCallback2?.complete(obj.toString())
                                        }
                                    }
                                }

                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    dismissLoading()
                                    jsCallback2?.complete(obj.toString())
                                }
                            })
                    }
                }
            }else {
                // No order code is known, so there is nothing to verify and the code is passed
                // through.
                jsCallback2?.complete(obj.toString())
            }
        } else {
            jsCallback2?.complete(obj.toString())
        }
    }

    /**
     * Subscribes to payment events before anything else so results from external pay apps are not
     * missed. It then reads the uid, isNewBuy and source extras, sets up the WeChat API with the
     * module's key, records the start time for the session-length statistic, and reports a visit
     * event chosen by the source.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the keyboard hidden on entry and resizes the web page when it does appear.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        subscribePayEvents()
        uid = intent.getStringExtra("uid")
        isNewBuy = intent.getBooleanExtra("isNewBuy", false)
        // Missing extra falls back to defaultSource (0), which reports the homepage events.
        fromSource = intent.getIntExtra(intentFromFaceKey, defaultSource)
        wxApi = WXAPIFactory.createWXAPI(this, com.syvolin.cloud.newCloud.CloudManager.moduleConfig.wechatKey, true) // 初始化微信SDK
        wxApi.registerApp(com.syvolin.cloud.newCloud.CloudManager.moduleConfig.wechatKey) // 将应用的appId注册到微信中
        Log.i("TAG","bannerToIsNewBuy："+isNewBuy)
        startTime= System.currentTimeMillis()
        if(fromSource == cameraSettingSource){
            yiStatistic.build(this)
                .event("yiiot_camerasetting_FacedetectionPurchase_visit")
                .report()
        }else{
            yiStatistic.build(this)
                .event("yiiot_homepage_FacedetectionPurchase_visit")
                .report()
        }
    }

    /**
     * Stops payment events, detaches the WeChat API and reports how long the page was open. The
     * duration uses integer division, so 12,345 ms becomes "12" seconds.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposePayEvents()
        wxApi.detach()
        val sessionTime = (System.currentTimeMillis()-startTime)/1000
        if(fromSource == cameraSettingSource){
            yiStatistic.build(this)
                .event("yiiot_camerasetting_FacedetectionPurchase_continue_time")
                .param("time", sessionTime.toString())
                .report()
        }else{
            yiStatistic.build(this)
                .event("yiiot_homepage_FacedetectionPurchase_continue_time")
                .param("time", sessionTime.toString())
                .report()
        }
    }

    /**
     * Returning from WeChat after an auto-renew signing does not come back through onPayResult, so
     * the order status is polled 3 s after the activity restarts. Other pay types are not polled
     * here, and only the last payType set counts.
     */
    override fun onRestart() {
        super.onRestart()
        if (payType == wechatAutoRenewType) {
            if (!orderCode.isNullOrEmpty()) {
                showLoading()
                Handler().postDelayed({
                    dismissLoading()
                    checkPayStatus(orderCode!!)
                }, 3000)
            }
        }
    }

    /**
     * Methods the web page calls through the JS bridge. Calls arrive off the main thread, so most
     * work is posted to the activity handler or run on the UI thread before touching views or
     * activity state.
     */
    inner class PurchaseJsBridge : PurchaseJsApi() {
        /**
         * One-time Alipay. It checks that Alipay is installed, stores the order code, pay type and
         * callback, fetches the signed order string from getOrderPayResult, and runs AliPayTask
         * with it. The activity is passed as the task's result callback. If Alipay is missing, the
         * callback is not completed.
         */
        @JavascriptInterface
        fun aliPay(orderCode: Any, callback: CompletionHandler<String>) {
            this@ChinaFacePurchaseActivity.handler.post {
                if (!isAlipayInstalled(this@ChinaFacePurchaseActivity)) {
                    return@post
                }
                // Stored before the request so onPayResult can verify this order when the Alipay
                // result arrives.
                this@ChinaFacePurchaseActivity.orderCode = orderCode.toString()
                payType = alipayType
                showLoading()
                jsCallback2 = callback
                CloudManager.getInstance().getOrderPayResult(orderCode.toString()).observeOn(AndroidSchedulers
                    .mainThread()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object : BaseObserver<String>() {
                    override fun onNext(data: String) {
                        AppLogger.debugWithTag(logTag, "alipay info $data")
                        dismissLoading()
                        // Passes the literal "uid" string, the order code and this activity as the
                        // result callback. The server response is the payload executed by the
                        // task.
                        AliPayTask(
                            this@ChinaFacePurchaseActivity, "uid",
                            orderCode.toString(), this@ChinaFacePurchaseActivity
                        ).execute(data)
                    }

                    // A failed fetch completes the callback directly with 5001 and never reaches
                    // onPayResult.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissLoading()
                        AppLogger.error("query alipay info error $e")
                        val obj = JSONObject()
                        obj.accumulate(statusKey, 5001)
                        callback.complete(obj.toString())
                    }
                })
            }
        }

        /**
         * Copies the text to the system clipboard. It returns "1" even when copying throws; the
         * error is only logged.
         */
        @JavascriptInterface
        override fun copyString(data: Any): String {
            try {
                val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText(null, data.toString())
                cmb.setPrimaryClip(clipData)
            } catch (e: Exception) {
                AppLogger.errorWithTag(logTag, "copy string error $e")
            }
            return "1"
        }

        /**
         * Exposes the reflection-based method probe to the page, converting the argument to a
         * string first.
         */
        @JavascriptInterface
        override fun getIsAppImplementFunc(method: Any): String {
            return isJsApiSupported(method.toString())
        }

        @JavascriptInterface
        override fun startNewPage(any: Any) {
            // Opens another instance of this activity with the given value as the "path" extra,
            // stacked on top of the current one.
            runOnUiThread {
                val intent = Intent(this@ChinaFacePurchaseActivity, ChinaFacePurchaseActivity::class.java)
                intent.putExtra("path", any.toString())
                startActivity(intent)
            }
        }

        /**
         * Posts a new Config object on EventBus so other subscribers react to the rights being
         * received; the argument is ignored.
         */
        @JavascriptInterface
        fun receiveRightsSuccess(any:Any){
            EventBus.getDefault().post(Config())
        }

        /**
         * Returns true for any order code; the argument is only accepted to match the page's call
         * shape.
         */
        @JavascriptInterface
        fun isSupportWechatAutoRenew(orderCode: Any): Boolean {
            AppLogger.debug("isSupportWechatAutoRenew " + true)
            return true
        }

        @JavascriptInterface
        fun isSupportAliPayAutoRenew(orderCode: Any): Boolean {
            AppLogger.debug("isSupportAliPayAutoRenew " + true)
            return true
        }

        /**
         * Called after a purchase to move to binding. A non-empty code is stored and the result
         * page is opened, which also finishes this activity.
         */
        @JavascriptInterface
        fun toAppCloudBuyBindDevicePage(mOrderCode: Any) {
            Log.i("TAG", "orderCode：" + mOrderCode)
            this@ChinaFacePurchaseActivity.orderCode = mOrderCode.toString()
            if (!this@ChinaFacePurchaseActivity.orderCode.isNullOrEmpty()) {
                openPayResultPage()
            }

        }

        /**
         * Returns to the camera setting screen with result code 10 and this activity's own intent
         * as the data. If a uid extra was given, CloudManager is told that device changed first.
         */
        @JavascriptInterface
        fun toAppCameraPreSetting(any: Any) {
            val intent = getIntent()
            uid?.let { CloudManager.getInstance().onDeviceChanged(it) }
            this@ChinaFacePurchaseActivity.setResult(10,intent)
            this@ChinaFacePurchaseActivity.finish()
        }

        /**
         * Alipay auto-renew. The argument must be JSON with an "orderCode" field. Unlike aliPay,
         * the install check runs on the bridge thread before posting. The signing data comes from
         * getOrderDetailInfo and is executed by AliPayTask.
         */
        @JavascriptInterface
        fun aliPayAutoRenewPay(code: Any, callback: CompletionHandler<String>) {
            if (!isAlipayInstalled(this@ChinaFacePurchaseActivity)) {
                return
            }
            try {
                // Malformed JSON or a missing key throws into the outer catch, which only logs, so
                // the page callback is never completed in that case.
                val obj = JSONObject(code.toString())
                val orderCode = obj.getString("orderCode")
                AppLogger.debug("alipay auto orderCode = $orderCode")
                this@ChinaFacePurchaseActivity.handler.post {
                    this@ChinaFacePurchaseActivity.orderCode = orderCode
                    payType = alipayAutoRenewType
                    showLoading()
                    jsCallback2 = callback
                    CloudManager.getInstance().getOrderDetailInfo(orderCode).observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object : BaseObserver<String>() {
                            override fun onNext(data: String) {
                                AppLogger.debugWithTag(logTag, "alipay auto info $data")
                                dismissLoading()
                                AliPayTask(
                                    this@ChinaFacePurchaseActivity, "uid",
                                    orderCode, this@ChinaFacePurchaseActivity
                                ).execute(data)
                            }

                            override fun onError(e: Throwable) {
                                super.onError(e)
                                dismissLoading()
                                AppLogger.error("alipay auto info error $e")
                                if (e is RetrofitUtil.APIException) {
                                    AppLogger.error("alipay auto error " + e.code)
                                    // Error code 60021 shows the repeat-subscription hint and
                                    // returns, leaving the page callback uncompleted; any other
                                    // error completes it with 5001.
                                    if (e.code == 60021) {
                                        helper.showHint(R.string.cloud_subscription_alipay_repeat)
                                        return
                                    }
                                }
                                val obj = JSONObject()
                                obj.accumulate(statusKey, 5001)
                                callback.complete(obj.toString())
                            }
                        })
                }
            } catch (e: Exception) {
                AppLogger.debug("alipay auto e = $e")
            }
        }

        /**
         * WeChat auto-renew. It needs JSON with "orderCode" and "planId". The flow splits by
         * platform: the main app signs a contract through the WeChat business web view, and other
         * platforms send a regular PayReq built from getWechatPayInfoWithName.
         */
        @JavascriptInterface
        fun wechatAutoRenewPay(code: Any, callback: CompletionHandler<String>) {
            Log.i("TAG", "续费wechatAutoRenewPay.")
            if (!isWechatInstalled(this@ChinaFacePurchaseActivity)) {
                return
            }
            try {
                // Parse failures land in the outer catch and are only logged; the callback is not
                // completed.
                val obj = JSONObject(code.toString())
                val orderCode = obj.getString("orderCode")
                val planId = obj.getString("planId")
                Log.i("TAG", "wechat auto orderCode = $orderCode planId = $planId")
                this@ChinaFacePurchaseActivity.handler.post {
                    this@ChinaFacePurchaseActivity.orderCode = orderCode
                    payType = wechatAutoRenewType
                    showLoading()
                    jsCallback2 = callback
                    if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getMainAppType()) {
                        // The server call uses the signed-in user's id with the order and plan.
                        // Its string result is the pre-entrust web id passed to WeChat below.
                        CloudManager.getInstance().submitOrder(orderCode, userDataSource.accountInfo.userId, planId).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object : BaseObserver<String>() {
                            override fun onNext(t: String) {
                                dismissLoading()
                                try {
                                    // Launches WeChat's own launch intent. If launching throws, a
                                    // toast is shown, but the signing request below is still sent.
                                    val launchIntent =
                                        packageManager.getLaunchIntentForPackage("com.tencent.mm")
                                    val intent = Intent(Intent.ACTION_MAIN)
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent.component = launchIntent?.component
                                    startActivity(launchIntent)

                                } catch (e: Exception) {
                                    Toast.makeText(this@ChinaFacePurchaseActivity,R.string.cloud_order_pay_no_install_weixin, Toast.LENGTH_SHORT).show()
                                }
                                // businessType 12 with the "pre_entrustweb_id" query is the
                                // request the WeChat SDK receives to open the signing page for the
                                // server-issued id.
                                val req = WXOpenBusinessWebview.Req().apply {
                                    businessType = 12
                                    queryInfo = HashMap<String, String>().apply {
                                        put("pre_entrustweb_id", t)
                                    }
                                }
                                wxApi.sendReq(req)
                            }

                            override fun onError(e: Throwable) {
                                super.onError(e)
                                dismissLoading()
                                AppLogger.error("wechat auto pay info error $e")
                                if (e is RetrofitUtil.APIException) {
                                    AppLogger.error("wechat auto error " + e.code)
                                    // Same 60021 handling as the Alipay auto-renew path: a hint is
                                    // shown and the callback is left open.
                                    if (e.code == 60021) {
                                        helper.showHint(R.string.cloud_subscription_wechat_repeat)
                                        return
                                    }
                                }
                                val obj = JSONObject()
                                obj.accumulate(statusKey, 5001)
                                callback.complete(obj.toString())
                            }
                        })
                    } else {
                        Log.i("TAG", "续费wechatAutoRenewPay--IOT")
                        // The non-main-app path fetches prepay data tied to the user and plan.
                        // Every field is copied into a PayReq, as in wechatPay.
                        CloudManager.getInstance().getWechatPayInfoWithName(orderCode, userDataSource.accountInfo.userId, planId).observeOn(AndroidSchedulers.mainThread())
                            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object : BaseObserver<WechatPayInfo>() {
                                override fun onNext(t: WechatPayInfo) {
                                    dismissLoading()
                                    AppLogger.debug("weixin info = $t")
                                    AppLogger.debug("weixin appid = " + com.syvolin.cloud.newCloud.CloudManager.moduleConfig.wechatKey)
                                    val req = PayReq()
                                    req.appId = t.appid
                                    req.nonceStr = t.noncestr
                                    req.packageValue = t.packageValue
                                    req.partnerId = t.partnerid
                                    req.sign = t.sign
                                    req.prepayId = t.prepayid
                                    req.timeStamp = t.timestamp
                                    AppLogger.debug("weixin requst prepayId  = ${req.prepayId}")
                                    wxApi.sendReq(req)
                                }

                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    dismissLoading()
                                    AppLogger.error("wechat auto pay info error $e")
                                    if (e is RetrofitUtil.APIException) {
                                        AppLogger.error("wechat auto error " + e.code)
                                        if (e.code == 60021) {
                                            helper.showHint(R.string.cloud_subscription_wechat_repeat)
                                            return
                                        }
                                    }
                                    val obj = JSONObject()
                                    obj.accumulate(statusKey, 5001)
                                    callback.complete(obj.toString())
                                }
                            })
                    }
                }
            } catch (e: Exception) {
                AppLogger.debug("wechat auto e = $e")
            }
        }

        /**
         * One-time WeChat Pay. Everything runs inside the posted block, including the install
         * check. It stores the order and callback, fetches prepay data, fills a PayReq field by
         * field and sends it through the registered WeChat API. The outcome is expected back as a
         * CounterHolder event.
         */
        @JavascriptInterface
        fun wechatPay(orderCode: Any, callback: CompletionHandler<String>) {
            this@ChinaFacePurchaseActivity.handler.post {
                if (!isWechatInstalled(this@ChinaFacePurchaseActivity)) {
                    return@post
                }
                this@ChinaFacePurchaseActivity.orderCode = orderCode.toString()
                // Resets payType to the one-time WeChat value, so onPayResult uses
                // queryOrderStatus and onRestart does not poll.
                payType = wechatPayType

                showLoading()
                jsCallback2 = callback
                CloudManager.getInstance().getWechatPayInfo(orderCode.toString())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe(object : BaseObserver<WechatPayInfo>() {
                        override fun onNext(t: WechatPayInfo) {
                            dismissLoading()
                            AppLogger.debug("weixin info = $t")
                            AppLogger.debug("weixin appid = " + com.syvolin.cloud.newCloud.CloudManager.moduleConfig.wechatKey)
                            val req = PayReq()
                            req.appId = t.appid
                            req.nonceStr = t.noncestr
                            req.packageValue = t.packageValue
                            req.partnerId = t.partnerid
                            req.sign = t.sign
                            req.prepayId = t.prepayid
                            req.timeStamp = t.timestamp
                            AppLogger.debug("weixin requst prepayId  = ${req.prepayId}")
                            wxApi.sendReq(req)
                        }

                        // Failure to get prepay data completes the callback with 5001 without
                        // contacting WeChat.
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            dismissLoading()
                            AppLogger.error("get wechat pay info error $e")
                            val obj = JSONObject()
                            obj.accumulate(statusKey, 5001)
                            callback.complete(obj.toString())
                        }
                    })
            }
        }

        /**
         * Opens ChargeCodeActivity on top of this page and returns true; the message argument is
         * ignored.
         */
        @JavascriptInterface
        fun startChargeCard(message: Any): Boolean {
            val i = Intent(this@ChinaFacePurchaseActivity, ChargeCodeActivity::class.java)
            startActivity(i)
            return true
        }

        /**
         * Only logs the failed order code; no state changes and nothing is sent back to the page.
         */
        @JavascriptInterface
        fun bindOrderFail(orderCode: Any) {
            Log.d(
                logTag,
                "-----------------bindOrderFail----------------" + orderCode
            )
        }

        /**
         * Only logs; takes no arguments and changes no state.
         */
        @JavascriptInterface
        fun bindOrderSuccess() {
            Log.d(logTag, "-----------------bindOrderSuccess----------------")
        }
    }

}
