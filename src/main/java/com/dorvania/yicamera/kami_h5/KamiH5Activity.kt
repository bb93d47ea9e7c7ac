/*
 * Hosts a bundled H5 page in a DWebView for device binding and related device screens, and links
 * it to native code both ways. start packs the device uid, model, name and a page key into the
 * intent; onCreate reads them, works out the page height and loads the local index page. The first
 * time loading reaches 100%, it pushes user info, language, height and then the page route to
 * JavaScript handlers. The page calls back through JsBridge to finish binding, open native
 * screens, post event-bus updates, run requests and look up device data. A QR scan started from
 * the page comes back through onActivityResult, which re-sends the bind route for N20 and N30
 * devices.
 */
package com.dorvania.yicamera.kami_h5

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.MainActivity
import com.dorvania.yicamera.activity.WebViewActivity
import com.dorvania.yicamera.activity.camera.connection.AppVersionQRCodeScanActivity
import com.dorvania.yicamera.activity.camera.connection.CameraBindSuccessActivity
import com.dorvania.yicamera.activity.n10.bind.GatewayBindTutorialActivity
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.DeviceSimpleInfo
import com.dorvania.yicamera.bean.YiEvent
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.kami_h5.constant.InitKeys
import com.dorvania.yicamera.kami_h5.request.H5RequestHandler
import com.dorvania.yicamera.util.ScreenUtils
import com.syvolin.base.EventBus
import com.syvolin.base.model.CloudComponentContract
import com.syvolin.base.model.Snapshot
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.permission.PermissionHelper
import com.syvolin.base.util.permission.PermissionListener
import com.syvolin.log.AntsLog
import java.io.UnsupportedEncodingException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler
import wendu.dsbridge.DWebView

class KamiH5Activity : BaseActivity() {

    private val TAG = KamiH5Activity::class.java.simpleName
    private var deviceUid: String? = ""
    private var deviceModel: String? = ""
    /**
     * Only sent to the page for the DeviceWarn route, as a third handler argument; stays "" when
     * the intent carries no name or an empty one.
     */
    private var deviceName: String? = ""
    private var webView: DWebView? = null
    /**
     * Guards the one-time init push in onProgressChanged, which can report 100 more than once for
     * the same page.
     */
    private var firstLoad = true
    /**
     * Default route used when the intent has no page extra or an empty one.
     */
    private var pagePath: String = PAGE_BIND
    /**
     * Page height in density-independent units, not pixels; set in onCreate before the page loads.
     */
    private var windowHeight: Int = 0

    companion object {
        private const val UID_KEY = "did"
        private const val MODEL_KEY = "DEVICE_MODEL"
        private const val NAME_KEY = "DEVICE_NAME"
        private const val PAGE_KEY = "page"

        /**
         * Each page constant is both the route value passed in the intent and the name of the
         * JavaScript handler that sendCallback calls once the page has loaded.
         */
        private const val PAGE_BIND = "NDeviceBind"
        fun getBindPage(): String {
            return PAGE_BIND
        }

        private const val PAGE_QRCODE = "NDeviceQrcode"
        fun getQrcodePage(): String {
            return PAGE_QRCODE
        }

        private const val PAGE_SCENE = "Scene"
        fun getScenePage(): String {
            return PAGE_SCENE
        }

        private const val PAGE_WDEVICE_BIND = "WDeviceBind"
        fun getWDeviceBindPage(): String {
            return PAGE_WDEVICE_BIND
        }

        private const val PAGE_DEVICE_DETAIL = "DeviceDetail"
        fun getDetailPage(): String {
            return PAGE_DEVICE_DETAIL
        }

        private const val PAGE_DEVICE_WARN = "DeviceWarn"
        private const val PAGE_NO_GATEWAY = "NoGateWay"
        fun getNoGatewayPage(): String {
            return PAGE_NO_GATEWAY
        }

        private const val PAGE_MUCH_W10 = "MuchW10"
        fun getMuchW10Page(): String {
            return PAGE_MUCH_W10
        }

        fun getUidKey(): String {
            return UID_KEY
        }

        fun getModelKey(): String {
            return MODEL_KEY
        }

        fun getNameKey(): String {
            return NAME_KEY
        }

        fun getPageKey(): String {
            return PAGE_KEY
        }

        /**
         * Only this one asset page is ever loaded; which screen it shows is chosen by the handler
         * call, not by the URL.
         */
        private const val INDEX_URL = "file:///android_asset/kami_h5/index.html"

        /**
         * With a null info the intent gets the placeholders "UID" and "MODEL" and an empty name,
         * which onCreate treats as no name.
         */
        fun start(activity: Activity, info: DeviceInfo?, pagePath: String) {
            val intent = Intent(activity, KamiH5Activity::class.java)
            intent.putExtra(getUidKey(), if (info == null) "UID" else info.uid)
            intent.putExtra(getModelKey(), if (info == null) "MODEL" else info.deviceModel)
            intent.putExtra(getNameKey(), if (info == null) "" else info.nickName)
            intent.putExtra(getPageKey(), pagePath)
            activity.startActivity(intent)
        }
    }

    fun getLogTag(): String {
        return TAG
    }

    /**
     * 获取当前UID的返回
     */
    private fun buildDeviceSimpleInfo(uid: String): DeviceSimpleInfo {
        val deviceSimpleInfo = DeviceSimpleInfo()
        deviceSimpleInfo.uid = uid
        val allDevices = DeviceManager.getInstance().getAllDevices()
        // Only sub-devices of N10 gateways are searched; an empty device list or a uid that no
        // gateway lists returns an info with just uid set.
        if (allDevices.isNotEmpty()) {
            //基站
            val gateWayList = ArrayList<DeviceInfo>()
            allDevices.forEach {
                if (it.isN10()) {
                    gateWayList.add(it)
                }
            }
            if (gateWayList.isNotEmpty()) {
                gateWayList.forEach {
                    var nodesList = it.getSubDevices()
                    if (nodesList.isNotEmpty()) {
                        // If more than one gateway lists the same uid, each match overwrites the
                        // fields, so the last gateway in the list wins.
                        var nodeInfo = nodesList.find { it.uid == uid }
                        if (nodeInfo != null) {
                            //当前网关是在线,当前的节点也是在线
                            nodeInfo.isOnline = it.isOnline && nodeInfo.isOnline
                            deviceSimpleInfo.name = nodeInfo.nickName
                            deviceSimpleInfo.did = nodeInfo.model
                            deviceSimpleInfo.signal_quality = nodeInfo.batteryLevel
                            deviceSimpleInfo.battery = nodeInfo.hardwareVersion
                            deviceSimpleInfo.online = nodeInfo.isOnline
                        }
                    }
                }
            }
        }
        AntsLog.d(TAG, "deviceSimpleInfo-----model.toString()=" + com.alibaba.fastjson.JSON.toJSONString(deviceSimpleInfo))
        return deviceSimpleInfo
    }

    private fun sendLocale() {
        val locale = Locale.getDefault().toString()
        var language = "EN"
        // zh_TW, zh_HK and zh_CN, with or without a script suffix such as "zh_CN_#Hans", map to
        // CN. Plain "zh" gets EN.
        if (!TextUtils.isEmpty(locale) &&
            (locale.startsWith("zh_TW", ignoreCase = true) || locale.startsWith("zh_HK", ignoreCase = true) || locale.startsWith("zh_CN", ignoreCase = true))
        ) {
            language = "CN"
        }
        // The language code goes as the only argument to the handler named by InitKeys.getLangKey.
        webView!!.callHandler(InitKeys.getLangKey(), arrayOf(language))
    }

    private fun sendCallback(path: String, uid: String?, model: String?) {
        // The page path is used directly as the JavaScript handler name, so a route only works if
        // the page registers a handler of that name.
        if (path == PAGE_DEVICE_WARN) {
            webView!!.callHandler(path, arrayOf(uid, model, deviceName))
        } else {
            webView!!.callHandler(path, arrayOf(uid, model))
        }
    }

    private fun sendWindowHeight() {
        webView!!.callHandler(InitKeys.getHeightKey(), arrayOf(windowHeight))
    }

    private fun sendUserInfo() {
        val userInfo = UserManager.getInstance().userInfo
        // Sends four values in this order: user name, email, loaded token and token secret; the
        // page reads them by position.
        webView!!.callHandler(InitKeys.getUserKey(),
            arrayOf(userInfo.userName, userInfo.email, userInfo.loadToken(), userInfo.tokenSecret))
    }

    private fun setContentFitsSystemWindows(activity: Activity, firFitsSystemWindows: Boolean) {
        // The first child of the content view is the root of the inflated layout; if it is missing
        // nothing is changed.
        val content = activity.findViewById<View>(android.R.id.content) as ViewGroup
        val childAt = content.getChildAt(0)
        if (childAt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            childAt.fitsSystemWindows = firFitsSystemWindows
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kami_h5)
        deviceUid = intent.getStringExtra(getUidKey())
        deviceModel = intent.getStringExtra(getModelKey())
        // getStringExtra returns null when the extra is absent, and TextUtils.isEmpty treats that
        // like "", so the !! below only runs on a non-empty value.
        if (!TextUtils.isEmpty(intent.getStringExtra(getPageKey()))) {
            pagePath = intent.getStringExtra(getPageKey())!!
        }
        if (intent.hasExtra(getNameKey()) && !TextUtils.isEmpty(intent.getStringExtra(getNameKey()))) {
            deviceName = intent.getStringExtra(getNameKey())
        }
        // The DeviceWarn page draws under the status bar, so its height uses the full screen; for
        // example 2340 px at density 3.0 gives 780.
        if (pagePath == PAGE_DEVICE_WARN) {//页面全屏适配
            setContentFitsSystemWindows(this, false)
            windowHeight = (ScreenUtils.getScreenHeight(this).toFloat() / ScreenUtils.density).toInt()
        } else {
            // Other pages lose the status bar; for example (2340 − 80) px / 3.0 gives 753.
            windowHeight = ((ScreenUtils.getScreenHeight(this) - ScreenUtils.getSystemStatusBarHeight(this))
                .toFloat()
                    / ScreenUtils.density).toInt()
        }

        AntsLog.d(TAG, deviceUid)
        webView = findView(R.id.dWebview)
        webView!!.settings.domStorageEnabled = true
        setRenderPriorityHigh(webView!!.settings)
        webView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // A null namespace lets the page call JsBridge methods by their bare names.
        webView!!.addJavascriptObject(JsBridge(), null)
        webView!!.loadUrl(INDEX_URL)
        webView!!.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Order matters: user info, language and height reach the page before the route
                // handler that shows a screen.
                if (firstLoad && newProgress == 100) {
                    sendUserInfo()
                    sendLocale()
                    sendWindowHeight()
                    sendCallback(pagePath, deviceUid, deviceModel)
                    firstLoad = false
                }
            }
        })
    }

    private fun setRenderPriorityHigh(webSettings: WebSettings) {
        try {
            // Called by reflection; if the method is missing or the call fails, the exception is
            // caught and the default render priority stays.
            val mSetRenderPriority = WebSettings::class.java.getDeclaredMethod(
                "setRenderPriority", WebSettings.RenderPriority::class.java)
            mSetRenderPriority?.invoke(webSettings, WebSettings.RenderPriority.HIGH)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Destroying the WebView and dropping the reference frees its native resources; every
        // later webView!! in this class would throw after this.
        if (webView != null) {
            webView!!.destroy()
        }
        webView = null
        super.onDestroy()
    }

    inner class JsBridge : InitKeys {

        @JavascriptInterface
        fun cameraBindFinish(isStartFamily: Any) {
            AntsLog.d(getLogTag(), "cameraBindFinish" + isStartFamily)
            setResult(Activity.RESULT_OK)
            if (isStartFamily as Boolean) {
                EventBus.getInstance().post(Snapshot())
                EventBus.getInstance().post(CloudComponentContract())
                val intent = Intent(this@KamiH5Activity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
            }
            finish()
        }

        @JavascriptInterface
        fun cameraBindGateway(devId: Any) {
            // Opens the gateway bind tutorial in place of this screen.
            this@KamiH5Activity.toActivity(GatewayBindTutorialActivity::class.java)
            finish()
        }

        @JavascriptInterface
        fun selectCameraType(devId: Any) {
            // Shows the passed string itself as a toast-style message; the page must send a
            // string.
            helper.showMessage(devId as String)
        }


        @JavascriptInterface
        fun cameraAlreadyBind(devId: Any) {
            // Shows a fixed already-bound message and closes the screen without setting a result.
            helper.showMessage("设备已经被绑定")
            finish()
        }

        @JavascriptInterface
        fun scanQrCode(devId: Any) {
            PermissionHelper.forActivity(this@KamiH5Activity)
                .requestPermissions(this, 103, permissionCallback, Manifest.permission.CAMERA)
        }

        @JavascriptInterface
        fun activeCloud(devId: Any) {
            EventBus.getInstance().post(Snapshot())
            val intent = Intent(this@KamiH5Activity, CameraBindSuccessActivity::class.java)
            intent.putExtra("uid", devId as String)
            startActivity(intent)
            setResult(Activity.RESULT_OK)
            finish()
        }

        @JavascriptInterface
        fun refreshDevice(model: Any) {
            AntsLog.d(getLogTag(), "-----model.toString()" + model + ".toString()")
            // The match is exact and case-sensitive: n10 posts (true, 1), n20 or n30 posts (true,
            // 2), w10 posts (true, 0), and any other value posts (false, 2).
            when (model.toString()) {
                "n10" -> {
                    EventBus.getInstance().post(CloudComponentContract(true, 1))
                }
                "n20", "n30" -> {
                    EventBus.getInstance().post(CloudComponentContract(true, 2))
                }
                "w10" -> {
                    EventBus.getInstance().post(CloudComponentContract(true, 0))
                }
                else -> {
                    EventBus.getInstance().post(CloudComponentContract(false, 2))
                }
            }
        }

        @JavascriptInterface
        @Throws(UnsupportedEncodingException::class, JSONException::class)
        fun onAjaxRequest(requestData: Any, handler: CompletionHandler<Any>) {
            //获取数据发送
            AntsLog.d(getLogTag(), requestData.toString())
            H5RequestHandler.handleRequest(requestData as JSONObject, handler)
        }

        @JavascriptInterface
        fun showDeviceTipDialog(isStartFamily: Any, handler: CompletionHandler<Boolean>) {
            runOnUiThread { showDeleteDialog(handler) }
        }

        @JavascriptInterface
        fun countStatistic(eventId: Any) {
            // The event id must be a string; countStatistic2 also needs a string for its extra
            // info.
            StatisticHelper.reportEventSuccess(applicationContext, eventId as String)
        }

        @JavascriptInterface
        fun countStatistic2(eventId: Any, eventInfo: Any) {
            StatisticHelper.reportResultEventText(applicationContext, eventId as String, eventInfo as String)
        }

        @JavascriptInterface
        fun showMessage(msg: Any) {
            helper.showMessage(msg.toString())
        }

        @JavascriptInterface
        fun startFAQWebView(url: Any) {
            WebViewActivity.launch(this@KamiH5Activity, null, url as String)
        }

        @JavascriptInterface
        fun queryDeviceInfoByUid(uid: Any): String {
            return com.alibaba.fastjson.JSON.toJSONString(buildDeviceSimpleInfo(uid as String))
        }

        @JavascriptInterface
        fun showLoading(show: Any) {
            // doInUI moves the show or hide onto the UI thread; the page must pass a boolean.
            doInUI {
                if (show as Boolean) {
                    this@KamiH5Activity.showLoading()
                } else {
                    dismissLoading()
                }
            }
        }

    }

    /**
     * On grant it opens the scanner with INTENT_FROM set to 2 and request code 2026, which
     * onActivityResult matches; a denial starts nothing.
     */
    private val permissionCallback = object : PermissionListener {
        override fun onPermissionGranted(requestCode: Int) {
            val intentToQRCode = Intent(this@KamiH5Activity, AppVersionQRCodeScanActivity::class.java)
            intentToQRCode.putExtra("INTENT_FROM", 2)
            startActivityForResult(intentToQRCode, 2026)
            // 埋点
            StatisticHelper.reportYiEventSuccess(this@KamiH5Activity, YiEvent.BindTypeQRCodeScan)
        }

        override fun onPermissionsDenied(requestCode: Int, deniedPermissions: MutableList<String>) {

        }
    }

    /**
     * Left button completes the page's call with false, right button with true; each click
     * completes the handler once.
     */
    class DialogClickListener(val handler: CompletionHandler<Boolean>) : OnDialogButtonClickListener {
        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
            handler.complete(false)
        }

        override fun onDialogRightBtnClick(dialog: SimpleDialog) {
            handler.complete(true)
        }
    }

    private fun showDeleteDialog(handler: CompletionHandler<Boolean>) {
        // The safe call means no dialog is shown when helper is null, and then the handler is
        // never completed.
        helper?.showConfirmDialog(R.string.system_deleteHint, DialogClickListener(handler))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the QR scanner started with 2026 are handled; a cancelled scan or
        // missing data is ignored.
        if (requestCode == 2026) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val deviceBindStartInfo = data.getSerializableExtra("DeviceInfo") as DeviceInfo
                // Only N20 and N30 devices re-enter the bind page with the scanned uid and model;
                // other scanned types produce no callback.
                if (deviceBindStartInfo.isN20() || deviceBindStartInfo.isN30()) {
                    sendCallback(PAGE_BIND, deviceBindStartInfo.uid, deviceBindStartInfo.deviceModel)
                }
            }
        }
    }

}
