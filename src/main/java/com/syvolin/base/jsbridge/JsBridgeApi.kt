/*
 * Exposes native actions to web pages through @JavascriptInterface methods, each taking the page's
 * argument as Any. Calls are handled in one of four ways: opening ARouter routes, posting events
 * on AppEventBus, reading the injected user, device and HTTP sources, or forwarding to a JsBridge
 * listener. The listener starts as null and is set with setListener, so methods that forward
 * through it do nothing or return a default until that call. The injected fields are lateinit and
 * must be assigned before any method that reads them runs.
 */
package com.syvolin.base.jsbridge

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import com.alibaba.android.arouter.launcher.ARouter
import com.dorvania.yicamera.l.a.Placeholder
import com.dorvania.yicamera.l.a.Token
import com.syvolin.base.AppEventBus
import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.di.HttpEngine
import com.syvolin.base.h5.H5Url
import com.syvolin.base.log.AppLogger
import com.syvolin.base.model.IndexHolder
import com.syvolin.base.webbridge.JsBridge
import org.json.JSONArray
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler
import javax.inject.Inject

open class JsBridgeApi {
    @Inject
    lateinit var userDataSource: UserSettings

    @Inject
    lateinit var deviceDataSource: DeviceManager

    @Inject
    lateinit var yiStatistic: DeviceBuilder

    @Inject
    lateinit var httpEngine: HttpEngine

    /**
     * Stays null until setListener is called; forwarding methods then skip the call, and those
     * that return fall back to "" or "0".
     */
    private var listener: JsBridge? = null

    init {
        // Registers this instance with the app component on construction; reading a lateinit
        // @Inject field before it is assigned throws UninitializedPropertyAccessException.
        BaseApplication.getInstance().appComponent.addListener(this)
    }

    fun setListener(listener: JsBridge) {
        this.listener = listener
    }

    @JavascriptInterface
    open fun contactCustomerService(param: Any) {
        // Chooses the customer-service route from the package name; one package uses a route
        // without the iot segment, the listed others share the iot route, and an unlisted package
        // navigates nowhere.
        when (BaseApplication.getInstance().packageName) {
            "com.yunyi.smartcamera" -> {
                ARouter.getInstance().build("/app/iot/my_customer_service").navigation()
            }
            "com.dorvania.yicamera" -> {
                ARouter.getInstance().build("/app/my_customer_service").navigation()
            }
            "com.yunyi.smartcamera.international" -> {
                ARouter.getInstance().build("/app/iot/my_customer_service").navigation()
            }
            "com.yunyi.smartcamera.yuanren" -> {
                ARouter.getInstance().build("/app/iot/my_customer_service").navigation()

            }
            "com.yunyi.smartcamera.yuanren.international" -> {
                ARouter.getInstance().build("/app/iot/my_customer_service").navigation()
            }
        }
    }

    @JavascriptInterface
    open fun myNotice(param: Any) {
        ARouter.getInstance().build("/app/my_notification").navigation()
    }

    @JavascriptInterface
    fun aboutActivity(param: Any) {
        ARouter.getInstance().build("/app/about").navigation()
    }

    @JavascriptInterface
    open fun scanQRCodeMine(param: Any) {
        AppEventBus.getInstance().post(Token())
    }

    @JavascriptInterface
    open fun startNewPage(param: Any) {
        listener?.sendEvent(param)
    }

    @JavascriptInterface
    fun weiRouter(param: Any) {
        val twp = ARouter.getInstance().build("/device/store")
        // The path extra is added only for a non-empty String, so a numeric or empty argument
        // opens the store page with no path.
        if (param is String && !TextUtils.isEmpty(param)) {
            twp.withString("path", param)
        }
        twp.navigation()
    }

    @JavascriptInterface
    fun photoAlbum(param: Any) {
        ARouter.getInstance().build("/system/album").navigation()
    }

    @JavascriptInterface
    fun showToast(message: Any) {
    }

    @JavascriptInterface
    fun getData(key: Any): String {
        // Falls back to "" so the page gets a string even when no listener is set.
        return listener?.queryInfo(key) ?: ""
    }

    @JavascriptInterface
    open fun sendEvent(message: Any) {
    }

    @JavascriptInterface
    fun setData(value: Any) {
        // toString() lets non-string arguments, such as the number 42, be passed on as the text
        // "42".
        listener?.copyText(value.toString())
    }

    @JavascriptInterface
    fun getDeviceInfo(params: Any): String {
        return listener?.encodeParams(params) ?: ""
    }

    @JavascriptInterface
    fun logout(param: Any) {
        AppEventBus.getInstance().post(IndexHolder(-1))
    }

    @JavascriptInterface
    fun scanQRCode(message: Any) {
        AppEventBus.getInstance().post(Placeholder())
    }

    @JavascriptInterface
    fun showLoading(param: Any) {
        listener?.saveData(param)
    }

    @JavascriptInterface
    fun getUserInfo(param: Any): String {
        // The !! throws NullPointerException when no account is stored; each key is accumulated
        // once on a fresh object, so every value stays a plain value rather than an array.
        val account = userDataSource.accountInfo!!
        val json = JSONObject()
        json.accumulate("userid", account.userId)
        json.accumulate("token", account.getToken())
        json.accumulate("tokensecret", account.tokenSecret)
        json.accumulate("country", account.country)
        json.accumulate("region", account.region)
        return json.toString()
    }

    @JavascriptInterface
    fun getVersionInfo(param: Any): String {
        // A failed package lookup is printed and yields null, and the later pi!! then throws.
        val pi = try {
            val flag = 16384
            BaseApplication.getInstance().packageManager.getPackageInfo(
                BaseApplication.getInstance().packageName, flag
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // The result is "prefix;versionCode;versionName", with the prefix picked by appKey; a key
        // matching neither check gives, for example, "android;120;1.2.0".
        if (BaseApplication.getInstance().appComponent.appKey == ("neutral")) {
            return "android_neutral;${pi!!.versionCode};${pi.versionName}"
        }
        if (BaseApplication.getInstance().appComponent.appKey == ("yuanren")) {
            return "android_neutral_ape;${pi!!.versionCode};${pi.versionName}"
        }
        return "android;${pi!!.versionCode};${pi.versionName}"
    }

    @JavascriptInterface
    fun getAppName(param: Any): String {
        // Any package not listed below falls through to the else branch's default name.
        return when (BaseApplication.getInstance().packageName) {
            "com.yunyi.yismart" -> {
                "yismart"
            }
            "com.yunyi.smartcamera.international" -> {
                "neutral"
            }
            "com.yunyi.smartcamera" -> {
                "neutral"
            }
            "com.yunyi.smartcamera.yuanren.international" -> {
                "neutral"
            }
            "com.yunyi.smartcamera.yuanren" -> {
                "neutral"
            }
            "com.dorvania.yicamera.yilife" -> {
                "yilife"
            }
            "com.yitechnology.kamihome" -> {
                "kami"
            }
            else -> {
                "yihome"
            }
        }
    }

    @JavascriptInterface
    fun getHost(param: Any): String {
        return httpEngine.serverInfo.location.value
    }

    @JavascriptInterface
    open fun getIsAppImplementFunc(param: Any): String {
        // Returns "0" without a listener; otherwise it returns the listener's answer for the
        // argument's text.
        return listener?.isSupport(param.toString()) ?: "0"
    }

    @JavascriptInterface
    fun getDeviceList(message: Any): JSONArray {
        // Builds one JSON object per cached device, in cache order; an empty cache returns an
        // empty array, and each key is filled from the device property named on its line.
        val array = JSONArray()
        for (device in deviceDataSource.cachedDevices) {
            val json = JSONObject()
            json.accumulate("uid", device.name)
            json.accumulate("did", device.timezone)
            json.accumulate("name", device.ip)
            json.accumulate("model", device.status)
            json.accumulate("nickname", device.model)
            json.accumulate("category", device.batteryLevel)
            array.put(json)
        }
        return array
    }

    @JavascriptInterface
    fun refreshPage(url: Any) {
        AppEventBus.getInstance().post(H5Url(url.toString()))
    }

    @JavascriptInterface
    fun openBrowser(url: Any) {
        // Only a non-empty String is opened; FLAG_ACTIVITY_NEW_TASK is required because the
        // activity is started from the application context, not from an Activity.
        if (url is String && !TextUtils.isEmpty(url)) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            BaseApplication.getInstance().startActivity(intent)
        }
    }

    @JavascriptInterface
    fun getPackageName(param: Any): String {
        return BaseApplication.getInstance().packageName
    }

    @JavascriptInterface
    fun myNoticeRedDot(any: Any) {
        // Only logs the argument; nothing else changes.
        Log.d("WrapperWebview", "------------------------- any = $any")
    }

    @JavascriptInterface
    fun wechatBind(top: Any, callback: CompletionHandler<String>) {
        // With no listener the callback is never completed, so the page's async call gets no
        // reply.
        listener?.requestAsync(top, callback)
    }

    @JavascriptInterface
    fun dismissLoading(param: Any) {
        listener?.openWindow(param)
    }

    @JavascriptInterface
    fun getDebug(message: Any): Int {
        // Returns an Int, 1 or 0, rather than a Boolean.
        return if (userDataSource.isVerified) 1 else 0
    }

    @JavascriptInterface
    fun scanQRCode(top: Any, callback: CompletionHandler<String>) {
        // Unlike the one-argument scanQRCode, which posts a Placeholder event, this overload hands
        // the request and callback to the listener's requestData; with no listener the callback is
        // never completed.
        listener?.requestData(top, callback)
    }

    @JavascriptInterface
    fun getPlatform(param: Any): String {
        return "Android"
    }

    @JavascriptInterface
    fun shouldShowDebug(param: Any): Int {
        return if (userDataSource.isAdmin) 1 else 0
    }

    @JavascriptInterface
    fun onEvent(top: Any) {
        try {
            var builder = yiStatistic.build(BaseApplication.getInstance())
            // The argument's string form is parsed as a JSON object, so for
            // {"category":"c","data":[{"key":"k","value":"v"}]} the chain becomes
            // setServerUrl("c") then setCredentials("k","v").
            val jsonTop = JSONObject("$top")
            // optString returns "" for a missing category, so setServerUrl is still called with
            // "".
            val category = jsonTop.optString("category")
            if (category != null) {
                builder = builder.setServerUrl(category)
            }
            val data = jsonTop.optJSONArray("data")
            // A missing or non-array data skips the loop; an entry that is not an object throws in
            // getJSONObject, and control jumps to the catch without reset.
            if (data != null) {
                (0 until data.length()).forEach { index ->
                    val json = data.getJSONObject(index)
                    val key = json.optString("key")
                    val value = json.optString("value")
                    builder = builder.setCredentials(key, value)
                }
            }
            // Runs only after parsing and every builder call succeed.
            builder.reset()
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so the page receives no failure signal.
            AppLogger.error("onEvent error $e")
        }
    }

    @JavascriptInterface
    fun closeCurrentPage(top: Any) {
        listener?.finish()
    }

    @JavascriptInterface
    fun setDebug(top: Any) {
        AppLogger.info("setdebug ${top}")
        // The cast throws ClassCastException for any non-Boolean argument, such as the string
        // "true", and the flag is then left unchanged.
        userDataSource.isNotificationEnabled = top as Boolean
    }

    @JavascriptInterface
    fun babyDiary(top: Any) {
        ARouter.getInstance().build("/baby/service").navigation()
    }
}
