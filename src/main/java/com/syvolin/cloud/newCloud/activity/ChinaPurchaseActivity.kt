/*
 * Hosts a purchase web page and connects its JavaScript calls to native Alipay and WeChat
 * payments, then reports each payment outcome back to the page as a JSON object under the key
 * "status". A page call such as wechatPay or aliPay stores orderCode, payType and the page's
 * completion handler in shared fields. It then fetches payment parameters through CloudManager and
 * hands them to the WeChat SDK or to AliPayTask. Results come back through onPayResult, either
 * from AliPayTask or from CounterHolder events on the EventBus, or through checkPaymentStatus
 * polling after the activity restarts. Since these fields hold one order at a time, a new payment
 * call replaces the handler of any earlier one.
 */
package com.syvolin.cloud.newCloud.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.dorvania.yicamera.l.a.Config
import com.uber.autodispose.AutoDispose
import com.syvolin.base.EventBus
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.h5.H5Activity
import com.syvolin.base.http.RetrofitUtil
import com.syvolin.base.jsbridge.JsBridgeApi
import com.syvolin.base.log.AppLogger
import com.syvolin.base.model.Tracker
import com.syvolin.cloud.R
import com.syvolin.cloud.newCloud.CloudModule
import com.syvolin.cloud.newCloud.bean.WechatPayInfo
import com.syvolin.cloud.newCloud.device.CounterHolder
import com.syvolin.cloud.newCloud.download.CloudApiManager
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.newCloud.pay.AliPayTask
import com.syvolin.cloud.newCloud.pay.PayResultActivity
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler
import wendu.dsbridge.OnReturnValue

/**
 * Registered with ARouter under this path. The class is open, and onBackPressed checks the runtime
 * class name so that its redeem-dialog handling applies only to this exact class.
 */
@Route(path = "/cloud/webview_china")
open class ChinaPurchaseActivity : InternationalPurchaseActivity(), AliPayTask.PayResultCallback {
    // Kind of payment the current order was started with
    private val payTypeWechat = 0
    private val payTypeAlipay = 1
    private val payTypeWechatAuto = 2
    private val payTypeAlipayAuto = 3
    /**
     * Created and registered in onCreate; any use before onCreate throws because the property is
     * lateinit.
     */
    private lateinit var wxApi: IWXAPI
    /**
     * Read from the launch intent; toAppCameraPreSetting reports a device change for it when it is
     * non-null.
     */
    private var uid: String? = null
    /**
     * Order currently being paid or checked. It is written by the pay calls, set4GServiceOrderCode
     * and toAppCloudBuyBindDevicePage, and read by onPayResult, the status polling and
     * openPayResultActivity.
     */
    private var orderCode: String? = null
    /**
     * Completion handler of the most recent pay call. Every later result is completed into it, and
     * it stays null until a pay call arrives.
     */
    private var jsCallback: CompletionHandler<String>? = null
    /**
     * Set by waitForPayResult so that checkPaymentStatus retries an unfinished order only once
     * before reporting 5005.
     */
    private var payPending = false
    /**
     * Starts at 0, which equals payTypeWechat, until a pay call sets it.
     */
    private var payType = 0
    private var isNewBuy = false

    /**
     * Filled by the one-time probe in onProgressComplete; onBackPressed asks the page for the
     * dialog only when it is true.
     */
    private var hasRedeemDialog = false
    /**
     * Makes sure the showRedeemDialog probe runs only after the first completed page load.
     */
    private var pendingJsCheck = true

    private var payDisposable: Disposable? = null
    private val statusKey = "status"

    /**
     * Single instance that is both exposed to the page through createJsApi and inspected by
     * reflection in isJsApiSupported, so both always see the same method set.
     */
    private val purchaseJsApi = PurchaseJsApi()

    /**
     * Kept as one instance so onBackPressed and onDestroy can remove the same posted callback.
     */
    private val finishRunnable = Runnable { finish() }

    /**
     * Builds {"status": result}. Only result 5000 with a known orderCode triggers a server query
     * before the page is answered, and the page gets the same JSON whether that query succeeds or
     * fails. The query only delays the answer until the server has been asked. Any other result,
     * for example 5001, is completed at once as {"status":5001}.
     */
    override fun onPayResult(result: Int) {
        val jsonObject = JSONObject()
        jsonObject.accumulate(statusKey, result)
        AppLogger.infoWithTag(logTag, "on pay result $result")
        if (result == 5000 && orderCode != null) {
            showLoading()
            // The query depends on how the order was paid: queryOrderStatus for a one-off WeChat
            // payment, queryCloudOrder for WeChat auto-renew, and getOrderDetail for both Alipay
            // kinds.
            if (payType == payTypeWechat) {
                (CloudManager.getInstance().queryOrderStatus(orderCode!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))).subscribe(object : BaseObserver<String>() {
                    override fun onNext(value: String) {
                        dismissLoading()
                        jsCallback?.complete(jsonObject.toString())
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissLoading()
                        jsCallback?.complete(jsonObject.toString())
                    }
                })
            } else if (payType == payTypeWechatAuto) {
                (CloudManager.getInstance().queryCloudOrder(orderCode!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))).subscribe(object :
                    BaseObserver<String>() {
                    override fun onNext(value: String) {
                        dismissLoading()
                        jsCallback?.complete(jsonObject.toString())
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissLoading()
                        jsCallback?.complete(jsonObject.toString())
                    }
                })
            } else {
                (CloudManager.getInstance().getOrderDetail(orderCode!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))).subscribe(object : BaseObserver<String>() {
                    override fun onNext(value: String) {
                        dismissLoading()
                        jsCallback?.complete(jsonObject.toString())
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissLoading()
                        jsCallback?.complete(jsonObject.toString())
                    }
                })
            }
        } else {
            // With no pending pay call, jsCallback is null and the result is dropped.
            jsCallback?.complete(jsonObject.toString())
        }
    }

    /**
     * Calls createJsApi on each access, but that method always returns the same purchaseJsApi
     * instance.
     */
    override val jsApi2: JsBridgeApi
        get() = createJsApi()

    override val logTag: String
        get() = "ChinaPurchaseActivity"

    /**
     * Answers "1" when any public method of PurchaseJsApi, inherited ones included, has exactly
     * this name, and "0" otherwise. Only the name is compared, never the parameters. A reflection
     * failure is logged and also answers "0".
     */
    override fun isJsApiSupported(methodName: String): String {
        try {
            val methods = purchaseJsApi.javaClass.methods
            methods.forEach {
                if (it.name == methodName) {
                    return "1"
                }
            }
        } catch (e: Exception) {
            AppLogger.errorWithTag(logTag, "reflect error $e")
        }
        return "0"
    }

    /**
     * Hands the current orderCode to the result screen and closes this page, so the page cannot be
     * returned to with Back.
     */
    private fun openPayResultActivity() {
        val intent = Intent(this, PayResultActivity::class.java)
        intent.putExtra("orderCode", orderCode)
        startActivity(intent)
        finish()
    }

    /**
     * Asks the package manager whether any activity can handle the alipays scheme. When none can,
     * the user is shown a message and the caller abandons the payment.
     */
    private fun isAlipayInstalled(context: Context): Boolean {
        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val componentName = intent.resolveActivity(context.packageManager)
        val result = componentName != null
        if (!result) {
            helper.showMessage(R.string.payment_buy_no_alipay)
        }
        return result
    }

    /**
     * Looks through the installed packages for the WeChat package name and shows a message when it
     * is not found.
     */
    private fun isWechatInstalled(context: Context): Boolean {
        val packageInfo = context.packageManager.getInstalledPackages(0)
            .firstOrNull { it.packageName == "com.tencent.mm" }
        val result = packageInfo != null
        if (!result) {
            helper.showMessage(R.string.payment_buy_no_wechat)
        }
        return result
    }

    /**
     * Polls the order status once. Status 30 is reported as 5000. Otherwise the first unfinished
     * poll schedules one retry through waitForPayResult. The retry, which now sees payPending set,
     * reports 5005 and clears the flag. For example, statuses 10 then 10 give {"status":5005}, and
     * 10 then 30 give {"status":5000}. A request error reports 5001 and leaves payPending
     * unchanged.
     */
    fun checkPaymentStatus(code: String) {
        showLoading()
        val jsonObject = JSONObject()
        (CloudManager.getInstance().getOrderStatus(code).observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))).subscribe(object : BaseObserver<String>() {
            override fun onNext(value: String) {
                dismissLoading()
                // 30 is the status of a paid order
                if (value.toInt() == 30) {
                    Log.i("TAG", "支付成功!")
                    jsonObject.accumulate(statusKey, 5000)
                    jsCallback?.complete(jsonObject.toString())
                } else {
                    if (payPending) {
                        jsonObject.accumulate(statusKey, 5005)
                        jsCallback?.complete(jsonObject.toString())
                        payPending = false
                    } else {
                        waitForPayResult()
                    }
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                dismissLoading()
                jsonObject.accumulate(statusKey, 5001)
                jsCallback?.complete(jsonObject.toString())
            }
        })
    }

    /**
     * Marks the retry as pending before checking orderCode. With an empty orderCode the flag is
     * set but no poll is scheduled. Otherwise the order is polled again after 5000 ms.
     */
    fun waitForPayResult() {
        payPending = true
        if (!orderCode.isNullOrEmpty()) {
            showLoading()
            Handler().postDelayed({
                dismissLoading()
                checkPaymentStatus(orderCode!!)
            }, 5000)
        }
    }

    /**
     * The first time a page load completes, waits 500 ms and then asks the page whether it defines
     * showRedeemDialog. Later loads do not repeat the probe.
     */
    override fun onProgressComplete() {
        if (pendingJsCheck) {
            pendingJsCheck = false
            handler?.postDelayed({
                webView?.hasJavascriptMethod("showRedeemDialog") {
                    hasRedeemDialog = it
                }
            }, 500)
        }
    }

    /**
     * Back first walks the web history. At the first page, subclasses finish at once, and this
     * class finishes directly unless the probe found the redeem dialog.
     */
    override fun onBackPressed() {
        if (webView!!.canGoBack()) {
            webView?.goBack()
        } else {
            if (this.javaClass.simpleName.equals(ChinaPurchaseActivity::class.java.simpleName)) {
                if (hasRedeemDialog) {
                    // finish unless the page shows its redeem dialog in time
                    handler?.postDelayed(finishRunnable, 500)
                    webView?.hasJavascriptMethod("showRedeemDialog") {
                        if (it) {
                            webView?.callHandler("showRedeemDialog", object : OnReturnValue<Boolean> {
                                override fun onValue(retValue: Boolean?) {
                                    handler?.removeCallbacks(finishRunnable)
                                }
                            })
                        } else {
                            handler?.removeCallbacks(finishRunnable)
                            finish()
                        }
                    }
                } else {
                    finish()
                }
            } else {
                finish()
            }
        }
    }

    /**
     * The pay-result subscription is set up before the extras are read. The WeChat API is created
     * and registered with the module's wechatKey before any pay call can send a request through
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        subscribePayResults()
        uid = intent.getStringExtra("uid")
        isNewBuy = intent.getBooleanExtra("isNewBuy", false)

        wxApi = WXAPIFactory.createWXAPI(this, com.syvolin.cloud.newCloud.CloudManager.moduleConfig.wechatKey, true)
        wxApi.registerApp(com.syvolin.cloud.newCloud.CloudManager.moduleConfig.wechatKey)

        Log.i("TAG", "bannerToIsNewBuy：$isNewBuy")

    }

    /**
     * Every CounterHolder posted on the EventBus is delivered on the main thread, and its count is
     * passed to onPayResult. The subscription is also bound to scopeProvider through AutoDispose.
     */
    private fun subscribePayResults() {
        payDisposable = EventBus.getDefault().toObservable(CounterHolder::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(Consumer { counter: CounterHolder ->
                onPayResult(counter.count)
            })
    }

    private fun disposePayResultSubscription() {
        payDisposable?.dispose()
    }

    /**
     * Releases the pay-result subscription and the WeChat API, and drops any pending fallback
     * finish from onBackPressed.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposePayResultSubscription()
        wxApi.detach()
        handler?.removeCallbacks(finishRunnable)
    }

    /**
     * When the activity comes back to the foreground after a WeChat auto-renew request, the order
     * status is polled once after 3000 ms. That poll starts the checkPaymentStatus retry logic.
     */
    override fun onRestart() {
        super.onRestart()
        if (payType == payTypeWechatAuto && !orderCode.isNullOrEmpty()) {
            showLoading()
            Handler().postDelayed({
                dismissLoading()
                checkPaymentStatus(orderCode!!)
            }, 3000)
        }
    }

    /**
     * Returns the shared instance, so the page and isJsApiSupported use one object.
     */
    override fun createJsApi(): H5Activity.DefaultJsApi {
        AppLogger.infoWithTag(logTag, "use china purchase js api")
        return purchaseJsApi
    }

    open inner class PurchaseJsApi : InternationalPurchaseActivity.PurchaseJsApi() {

        @JavascriptInterface
        fun startChargeCard(message: Any): Boolean {
            val intent = Intent(this@ChinaPurchaseActivity, ChargeCodeActivity::class.java)
            intent.putExtra(
                "uid",
                message.toString()
            )
            AppLogger.infoWithTag(logTag, "charge uid = $message")
            startActivity(intent)
            return true
        }

        @JavascriptInterface
        fun toAppCameraPreSetting(any: Any) {
            val resultIntent = intent
            uid?.apply {
                CloudManager.getInstance().onDeviceChanged(this)
            }
            setResult(10, resultIntent)
            finish()
        }

        @JavascriptInterface
        fun isAppleTestAccount(any: Any): Int {
            return if (CloudApiManager.getInstance().isUpgraded) 1 else 0
        }


        @JavascriptInterface
        open fun feedbackProblems(uids: Any) {
            ARouter.getInstance().build("/app/feedback2")
                .withString(
                    "feedback_question_id",
                    "10000"
                )
                .navigation()
        }

        @JavascriptInterface
        open fun openWifiRequirements(uids: Any) {
            ARouter.getInstance().build("/app/web/view")
                .withString("path", "http://www.camera-vendor.example/home_faq/result/luyouqishezhi")
                .navigation()
        }

        @JavascriptInterface
        open fun toAppDeviceListPage(data: Any) {
            EventBus.getDefault().post(Tracker())
        }

        @JavascriptInterface
        fun openCloudManage(data: Any) {
            CloudManager.getInstance().openCloudManage()
        }

        @JavascriptInterface
        fun get4GServiceOrderCode(any: Any): String {
            return orderCode ?: ""
        }

        @JavascriptInterface
        fun set4GServiceOrderCode(any: Any) {
            if (any is String) {
                orderCode = any
            }
        }

        @JavascriptInterface
        fun isSupportAliPayAutoRenew(orderCode: Any): Boolean {
            AppLogger.info("isSupportAliPayAutoRenew " + true)
            return true
        }

        @JavascriptInterface
        fun aliPayAutoRenewPay(code: Any, callback: CompletionHandler<String>) {
            if (!isAlipayInstalled(this@ChinaPurchaseActivity)) {
                return
            }

            try {
                val codeJson = JSONObject(code.toString())
                val orderCode = codeJson.getString("orderCode")
                AppLogger.info("alipay auto orderCode = $orderCode")
                handler.post {
                    this@ChinaPurchaseActivity.orderCode = orderCode
                    payType = payTypeAlipayAuto
                    showLoading()
                    jsCallback = callback
                    (CloudManager.getInstance().getOrderDetailInfo(orderCode)
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(scopeProvider))).subscribe(object :
                        BaseObserver<String>() {
                        override fun onNext(value: String) {
                            AppLogger.infoWithTag(logTag, "alipay auto info $value")
                            dismissLoading()
                            AliPayTask(
                                this@ChinaPurchaseActivity,
                                "uid",
                                orderCode,
                                this@ChinaPurchaseActivity
                            ).execute(value)
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            dismissLoading()
                            AppLogger.error("alipay auto info error $e")
                            if (e is RetrofitUtil.APIException) {
                                AppLogger.error("alipay auto error ${e.code}")
                                when (e.code) {
                                    // Error code 60021 shows the subscription notice and returns
                                    // without completing the callback. Every other error completes
                                    // it with 5001.
                                    60021 -> {
                                        helper.showNotice(R.string.cloud_subscription_alipay_repeat)
                                        return
                                    }
                                }
                            }
                            val jsonObject = JSONObject()
                            jsonObject.accumulate(statusKey, 5001)
                            callback.complete(jsonObject.toString())
                        }
                    })
                }
            } catch (e: Exception) {
                AppLogger.info("alipay auto e = $e")
            }
        }

        @JavascriptInterface
        fun isSupportWechatAutoRenew(orderCode: Any): Boolean {
            AppLogger.info("isSupportWechatAutoRenew " + true)
            return true
        }

        @JavascriptInterface
        fun wechatAutoRenewPay(code: Any, callback: CompletionHandler<String>) {
            Log.i("TAG", "续费wechatAutoRenewPay.")
            if (!isWechatInstalled(this@ChinaPurchaseActivity)) {
                return
            }
            try {
                val codeJson = JSONObject(code.toString())
                val orderCode = codeJson.getString("orderCode")
                val planId = codeJson.getString("planId")
                Log.i("TAG", "wechat auto orderCode = $orderCode planId = $planId")
                handler.post {
                    this@ChinaPurchaseActivity.orderCode = orderCode
                    payType = payTypeWechatAuto
                    showLoading()
                    jsCallback = callback
                    (CloudManager.getInstance().submitOrder(
                        orderCode,
                        userDataSource.accountInfo.userId,
                        planId
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(scopeProvider))).subscribe(object :
                        BaseObserver<String>() {
                        override fun onNext(value: String) {
                            dismissLoading()
                            // A failure to launch WeChat only shows a toast. The contract request
                            // below is sent either way.
                            try {
                                val packageManager = packageManager
                                val intent =
                                    packageManager.getLaunchIntentForPackage("com.tencent.mm")
                                val intent2 = Intent(Intent.ACTION_MAIN)
                                intent2.addCategory(Intent.CATEGORY_LAUNCHER)
                                intent2.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                intent2.component = intent?.component
                                startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    this@ChinaPurchaseActivity,
                                    R.string.cloud_order_pay_no_install_weixin,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            // open the WeChat contract page for the pre-entrust id
                            val req = WXOpenBusinessWebview.Req()
                            req.businessType = 12
                            val extras = HashMap<String, String>()
                            extras["pre_entrustweb_id"] = value
                            req.queryInfo = extras
                            wxApi.sendReq(req)
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            dismissLoading()
                            AppLogger.error("wechat auto pay info error $e")
                            if (e is RetrofitUtil.APIException) {
                                AppLogger.error("wechat auto error ${e.code}")
                                when (e.code) {
                                    60021 -> {
                                        helper.showNotice(R.string.cloud_subscription_wechat_repeat)
                                        return
                                    }
                                }
                            }
                            val jsonObject = JSONObject()
                            jsonObject.accumulate(statusKey, 5001)
                            callback.complete(jsonObject.toString())
                        }
                    })
                }
            } catch (e: Exception) {
                AppLogger.info("wechat auto e = $e")
            }
        }

        @JavascriptInterface
        fun aliPay(orderCode: Any, callback: CompletionHandler<String>) {
            handler.post {
                if (isAlipayInstalled(this@ChinaPurchaseActivity)) {
                    this@ChinaPurchaseActivity.orderCode = orderCode.toString()
                    payType = payTypeAlipay
                    showLoading()
                    jsCallback = callback
                    (CloudManager.getInstance().getOrderPayResult(orderCode.toString())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(scopeProvider))).subscribe(object :
                        BaseObserver<String>() {
                        override fun onNext(value: String) {
                            AppLogger.infoWithTag(logTag, "alipay info $value")
                            dismissLoading()
                            AliPayTask(
                                this@ChinaPurchaseActivity,
                                "uid",
                                orderCode.toString(),
                                this@ChinaPurchaseActivity
                            ).execute(value)
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            dismissLoading()
                            AppLogger.error("query alipay info error $e")
                            val jsonObject = JSONObject()
                            jsonObject.accumulate(statusKey, 5001)
                            callback.complete(jsonObject.toString())
                        }
                    })
                }
            }
        }

        @JavascriptInterface
        override fun getIsAppImplementFunc(method: Any): String {
            return isJsApiSupported(method.toString())
        }

        @JavascriptInterface
        fun goFlutterServiceDetailActivity(any: Any) {
            if (any.toString().isNullOrEmpty()) return
            try {
                val json = JSONObject(any.toString())
                val uid = json.getString("uid")
                val orderCode = json.getString("orderCode")
                val skuId = json.getString("skuId")
                val businessTypes = json.getString("businessTypes")
                Log.i(
                    "TAG",
                    "service detail uid = $uid orderCode = $orderCode skuId = $skuId businessTypes = $businessTypes"
                )
                runOnUiThread {
                    ARouter.getInstance()
                        .build("/system/flutter_service_detail")
                        .withString("uid", uid)
                            .withString("orderCode", orderCode)
                            .withString("skuId", skuId)
                        .withString("businessTypes", businessTypes)
                        .navigation()
                }
            } catch (e: Exception) {
                AppLogger.info("service detail e = $e")
            }
        }

        @JavascriptInterface
        fun wechatPay(orderCode: Any, callback: CompletionHandler<String>) {
            handler.post {
                if (isWechatInstalled(this@ChinaPurchaseActivity)) {
                    this@ChinaPurchaseActivity.orderCode = orderCode.toString()
                    payType = payTypeWechat
                    showLoading()
                    jsCallback = callback
                    (CloudManager.getInstance().getWechatPayInfo(orderCode.toString())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(scopeProvider))).subscribe(object : BaseObserver<WechatPayInfo>() {
                        override fun onNext(value: WechatPayInfo) {
                            dismissLoading()
                            AppLogger.info("weixin info = $value")
                            AppLogger.info("weixin appid = ${com.syvolin.cloud.newCloud.CloudManager.moduleConfig.wechatKey}")
                            val req = PayReq()
                            req.appId = value.appid
                            req.nonceStr = value.noncestr
                            req.packageValue = value.packageValue
                            req.partnerId = value.partnerid
                            req.sign = value.sign
                            req.prepayId = value.prepayid
                            req.timeStamp = value.timestamp
                            AppLogger.info("weixin requst prepayId  = ${req.prepayId}")
                            wxApi.sendReq(req)
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            dismissLoading()
                            AppLogger.error("get wechat pay info error $e")
                            val jsonObject = JSONObject()
                            jsonObject.accumulate(statusKey, 5001)
                            callback.complete(jsonObject.toString())
                        }

                    })
                }
            }
        }

        @JavascriptInterface
        open fun rebind(uids: Any) {
            ARouter.getInstance().build("/camera/type_select").navigation()
        }

        @JavascriptInterface
        open fun taskGoCloudManager(any: Any) {
            if (any.toString().isNullOrEmpty()) return
            if (any.toString().contains("vlog")) {

                runOnUiThread {
                    ARouter.getInstance().build("/system/china_purchase")
                        .withString("path", "decodedPath")
                        .navigation()
                }
            }
        }

        @JavascriptInterface
        fun toAppCloudBuyBindDevicePage(mOrderCode: Any) {
            Log.i("TAG", "orderCode：$mOrderCode")
            orderCode = mOrderCode.toString()
            if (!orderCode.isNullOrEmpty()) {
                openPayResultActivity()
            }
        }

        @JavascriptInterface
        fun receiveRightsSuccess(any: Any) {
            EventBus.getDefault().post(Config())
        }

        @JavascriptInterface
        open fun orderPayAndBindSuccess(uids: Any) {
            com.syvolin.cloud.newCloud.CloudManager.cloudService?.cancelRequest(if (uids is String) uids else "")
        }

        @JavascriptInterface
        override fun copyString(data: Any): String {
            return "1"
        }

        @JavascriptInterface
        override fun startNewPage(any: Any) {
            runOnUiThread {
                val intent = Intent(this@ChinaPurchaseActivity, ChinaPurchaseActivity::class.java)
                intent.putExtra("path", any.toString())
                startActivity(intent)
            }
        }

        @JavascriptInterface
        override fun paymentSuccess(any: Any) {
            runOnUiThread {
                if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == "yihome") {
                    ARouter.getInstance().build("/system/china_purchase")
                        .withString("path", "decodedPath")
                        .navigation()
                    finish()
                } else {
                    if (userDataSource.isLoggedIn) {
                        CloudManager.getInstance().openCloudManage()
                    } else {
                        val intent = Intent(this@ChinaPurchaseActivity, CloudManagementActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        AppLogger.error("payment success new flag = ${CloudManager.getInstance().isPurchaseOpened()}")
                        intent.putExtra(
                            "NEW_PAYMENT",
                            CloudManager.getInstance().isPurchaseOpened()
                        )
                        startActivity(intent)
                    }
                }
            }
        }

        @JavascriptInterface
        override fun contactCustomerService(uids: Any) {
            ARouter.getInstance()
                .build("/app/my_customer_service")
                .navigation()
        }
    }

}
