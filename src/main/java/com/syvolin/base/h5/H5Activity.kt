/*
 * Hosts a web page in a bridged WebView and answers the page's JavaScript calls through one
 * JsBridge object built in onCreate. onCreate reads the "path", "uid" and "skip" extras, rewrites
 * the URL's host when a custom base is saved, registers jsApi2 and the bridge, then loads the
 * page. The page can ask for a QR scan, async results, files, titles, menus, new windows or
 * loading changes. Results return through CompletionHandler and ValueCallback fields that the
 * bridge stores and that broadcasts, event-bus messages or onActivityResult later complete.
 * registerRx and unregisterRx pair the listeners with onCreate and onDestroy.
 */
package com.syvolin.base.h5

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alibaba.android.arouter.launcher.ARouter
import com.uber.autodispose.AutoDispose
import com.syvolin.base.BaseApplication
import com.syvolin.base.EventBus
import com.syvolin.base.R
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.di.HttpEngine
import com.syvolin.base.jsbridge.JsBridgeApi
import com.syvolin.base.log.AppLogger
import com.syvolin.base.model.UrlHolder
import com.syvolin.base.permission.PermissionListener
import com.syvolin.base.permission.PermissionUtil
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.util.KeyboardResizer
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.view.YIWebView
import com.syvolin.base.webbridge.JsBridge
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler

open class H5Activity : SimpleBarRootActivity() {
    /**
     * Set in onCreate from the "path" extra, then host-rewritten; reload() compares it with the
     * WebView's live URL to choose the menu.
     */
    protected var currentUrl: String? = ""
        private set
    var webView: YIWebView? = null
        private set
    /**
     * Stored by requestData and completed with the URL of each UrlHolder event arriving on the
     * event bus.
     */
    private var responseCallback: CompletionHandler<String>? = null
    /**
     * Stored by requestAsync and completed by scanResultReceiver with the broadcast "code"; it is
     * never cleared, so a later broadcast reuses it.
     */
    private var jsCallback: CompletionHandler<String>? = null
    /**
     * Copied from the "skip" extra; reload() only adds the skip menu when this is true.
     */
    private var skipEnabled = false
    private var disposable: Disposable? = null
    protected var noonlightClient: KeyboardResizer? = null
    open val logTag = H5Activity::class.java.simpleName
    private var uid: String? = null
    /**
     * Looked up by uid in onCreate and stays null without a "uid" extra; encodeParams then returns
     * "{}".
     */
    private var userInfo: DeviceInfo2? = null
    private var fileCallback: ValueCallback<Uri>? = null
    /**
     * Holds the page's pending chooser callback; cleared after each answer so the next chooser
     * request can store its own.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val fileChooserRequestCode = 10000

    @Inject
    lateinit var httpEngine: HttpEngine
    @Inject
    lateinit var userDataSource: UserSettings
    @Inject
    lateinit var deviceDataSource: DeviceManager
    @Inject
    lateinit var yiStatistic: DeviceBuilder

    /**
     * Answers the pending chooser with every picked Uri, or null on cancel or empty data.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleFileChooserResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == fileChooserRequestCode && filePathCallback != null) {
            var results: Array<Uri?>? = null
            if (resultCode == Activity.RESULT_OK) {
                data?.run {
                    val dataStr = dataString
                    val clipData = clipData

                    // Multi-select returns a ClipData; three picked files fill a three-element
                    // array in order.
                    if (clipData != null) {
                        results = arrayOfNulls(clipData.itemCount)

                        (0 until clipData.itemCount).forEach {
                            val item = clipData.getItemAt(it)
                            results!![it] = item.uri
                        }
                    }

                    // When the Intent also carries a data string, it replaces the clip list with
                    // that single Uri.
                    if (dataStr != null) {
                        results = arrayOf(Uri.parse(dataStr))
                    }
                }
            }
            // The cast only drops the element nullability; the array holds null only if a clip
            // item had no Uri.
            @Suppress("UNCHECKED_CAST")
            filePathCallback!!.onReceiveValue(results as Array<Uri>?)
            filePathCallback = null
        }
    }

    /**
     * The request code routes the result back through onActivityResult to the stored callbacks.
     */
    private fun startFileChooser(mimeType : String?) {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = mimeType
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), fileChooserRequestCode)
    }

    /**
     * Receives local broadcasts for the action registered in registerRx and hands a non-empty
     * "code" extra to the page's async callback.
     */
    private val scanResultReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                val code = intent.getStringExtra("code")
                AppLogger.debug("=oReceiver =" + code)
                if (!TextUtils.isEmpty(code)) {
                    jsCallback?.complete(code)
                }
            }
        }

    }

    companion object {
        /**
         * Lives in the companion object, so every H5Activity instance shares it; copyText writes
         * it and queryInfo reads it, turning null into "".
         */
        private var lastMessage: String? = ""

        fun getLastMessage(): String? {
            return lastMessage
        }

        @JvmStatic
        fun openUrl(activity: Activity, url: String) {
            val intent = Intent(activity, H5Activity::class.java)
            intent.putExtra("path", url)
            activity.startActivity(intent)
        }

        fun setLastMessage(message: String?) {
            lastMessage = message
        }
    }

    /**
     * On camera grant, opens the scan screen and logs the bind event; its result comes back as a
     * UrlHolder event handled in registerRx. Denial does nothing.
     */
    private val permissionCallback = object : PermissionListener {
        override fun onPermissionGranted(requestCode: Int) {
            ARouter.getInstance().build("/app/scan/code").withInt("INTENT_FROM", 4).navigation()
            BaseApplication.getInstance().appComponent.deviceBuilder().build(this@H5Activity).event("BindTypeQRCodeScan").send()
        }

        override fun onPermissionsDenied(requestCode: Int, perms: List<String>?) {}
    }

    private val permissions = arrayOf(Manifest.permission.CAMERA)

    private fun registerRx() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.weixin.detile")
        LocalBroadcastManager.getInstance(this).registerReceiver(scanResultReceiver, intentFilter)

        // AutoDispose ties the subscription to scopeProvider, while the disposable is also kept
        // for explicit disposal in unregisterRx.
        disposable = EventBus.getDefault().toObservable(UrlHolder::class.java)
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe {
                        responseCallback?.complete(it.url)
                        AppLogger.debug("---------------------- it.result = " + it.url)
                    }
    }

    private fun unregisterRx() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanResultReceiver)
        disposable?.dispose()
    }

    private val defaultJsApi = DefaultJsApi()

    /**
     * Subclasses override this to supply their own bridge API; the default logs an error and
     * returns one shared DefaultJsApi.
     */
    protected open val jsApi2: JsBridgeApi
        get() {
            AppLogger.error("use origin js api")
            return defaultJsApi
        }

    open inner class DefaultJsApi: JsBridgeApi() {
    }

    /**
     * Checks the API object's public methods by name through reflection, inherited ones included,
     * so "finish" would match any method so named. Returns the string "1" or "0" for the page; a
     * reflection failure yields "0".
     */
    open fun isJsApiSupported(methodName: String): String {
        var support = "0"
        try {
            for (method in jsApi2.javaClass.methods) {
                if (method.name == methodName) {
                    support = "1"
                    break
                }
            }
        } catch (e: Exception) {
            AppLogger.warn("reflect error $e")
        }
        return support
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // On API 21 through 25, the override is skipped while this activity's uiMode equals the
        // application's.
        if (Build.VERSION.SDK_INT in 21..25 && resources.configuration.uiMode == applicationContext.resources.configuration.uiMode) {
            return
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Single-Uri callbacks get intent.data, or null when cancelled or empty; the array
        // callback takes precedence when both are set.
        if (requestCode == fileChooserRequestCode) {
            if (fileCallback == null && filePathCallback == null) return
            val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
            if (filePathCallback != null) {
                handleFileChooserResult(requestCode, resultCode, intent)
            } else if (fileCallback != null) {
                fileCallback!!.onReceiveValue(result)
                fileCallback = null
            }
        }
    }

    override fun onBackPressed() {
        // Lets the page's own history handle Back before the activity closes.
        if (webView!!.canGoBack()) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Injection runs before super.onCreate, so deviceDataSource is ready for the uid lookup below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (application as BaseApplication).appComponent.injectH5Activity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_h5)
        if (intent.hasExtra("uid")) {
            uid = intent.getStringExtra("uid")
        }
        skipEnabled = intent.getBooleanExtra("skip", false)

        userInfo = if (uid == null) null else deviceDataSource.findDevice(uid!!)

        currentUrl = intent?.getStringExtra("path") ?: ""
        val customWebUrl = PreferenceManager.getInstance().getString("CUSTOM_H5_URL")
        if (!TextUtils.isEmpty(customWebUrl)) {
            currentUrl = currentUrl?.replace("https://h5.vendor.example", customWebUrl)
            currentUrl = currentUrl?.replace("https://sh-test-h5.vendor.example", customWebUrl)
            currentUrl = currentUrl?.replace("http://h5.vendor.example", customWebUrl)
            currentUrl = currentUrl?.replace("http://sh-test-h5.vendor.example", customWebUrl)
            currentUrl = currentUrl?.replace("http://10.50.17.251:8087", customWebUrl)
            currentUrl = currentUrl?.replace("http://203.0.113.10:8087", customWebUrl)
            currentUrl = currentUrl?.replace("https://app.shop.example", customWebUrl)
            currentUrl = currentUrl?.replace("https://service.example", customWebUrl)
        }
        // The KeyboardResizer is only attached for URLs containing the marker; any earlier
        // listener is removed first.
        if (currentUrl?.contains("noonlight") == true) {
            noonlightClient?.removeListener()
            noonlightClient = KeyboardResizer(this)
        } else {
            noonlightClient?.removeListener()
        }
        AppLogger.errorWithTag(logTag, "load url = $currentUrl")
        webView = findView<YIWebView>(R.id.dWebview)
        // The API object is registered under a null namespace, and the bridge set at the end of
        // onCreate becomes its listener.
        webView?.addJavascriptObject(jsApi2, null)
        val jsBridge = object : JsBridge {
            override fun injectScript(webView: WebView?, url: String?) {
                this@H5Activity.onPageLoaded(webView, url)
            }

            override fun queryInfo(params: Any): String {
                return getLastMessage() ?: ""
            }

            // Keeps the callback, then asks for camera permission with request code 103;
            // permissionCallback continues the flow.
            override fun requestData(params: Any, responseCallback: CompletionHandler<String>) {
                this@H5Activity.responseCallback = responseCallback
                PermissionUtil.with(this@H5Activity).requestPermissions(this, 103, permissionCallback, *permissions)
            }

            override fun encodeParams(params: Any): String {
                val `object` = JSONObject()
                if (userInfo != null) {
                    // The "did" key carries getCoverUrl(), as written; a missing DeviceInfo2
                    // leaves the JSON object empty.
                    `object`.accumulate("did", userInfo?.getCoverUrl())
                    `object`.accumulate("uid", userInfo?.getUid())
                    `object`.accumulate("nickname", userInfo?.getNickName())
                }
                return `object`.toString()
            }

            // Always dismisses loading through openWindow; only type 100 also signals
            // onProgressComplete to subclasses.
            override fun setOrientation(type: Int) {
                openWindow(1)
                if (type == 100) {
                    this@H5Activity.onProgressComplete()
                }
            }

            override fun requestAsync(params: Any, callback: CompletionHandler<String>) {
                this@H5Activity.jsCallback = callback
            }

            override fun openWindow(params: Any) {
                // Bridge calls may arrive off the main thread, so UI work is posted with
                // runOnUiThread.
                this@H5Activity.runOnUiThread { this@H5Activity.dismissAllLoading() }
            }

            override fun reload() {
                // Navigating away from the first URL removes the skip entry; on the first URL, the
                // menu is rebuilt with only skip when enabled.
                if (currentUrl != webView?.url) {
                    AppLogger.infoWithTag(logTag, "remove skip")
                    this@H5Activity.removeMenu(R.string.system_skip)
                } else if (skipEnabled) {
                    this@H5Activity.removeAllMenu()
                    this@H5Activity.addTextMenu(R.string.system_skip, R.string.system_skip, 20f)
                }
            }

            override fun handleFileChooser(valueCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?) {
                AppLogger.info("choose file")
                filePathCallback = valueCallback
                var mimeType = "*/*"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val acceptTypes = fileChooserParams?.acceptTypes
                    if (acceptTypes != null && acceptTypes.isNotEmpty() && !TextUtils.isEmpty(acceptTypes[0])) {
                        mimeType = acceptTypes[0]
                    }
                }
                this@H5Activity.startFileChooser(mimeType)
            }

            override fun copyText(text: String) {
                setLastMessage(text)
            }

            override fun showMessage(message: String) {
            }

            override fun openUrl(title: String?) {
                AppLogger.error("H5Activity onReceivedTitle title = $title")
                if (!TextUtils.isEmpty(title)) {
                    AppLogger.error("H5Activity onReceivedTitle title = $title")
                    this@H5Activity.title = title
                }
            }

            override fun isSupport(methodName: String): String {
                return isJsApiSupported(methodName)
            }

            // Opens another H5Activity whose "path" is the parameter's string form, stacking a new
            // page.
            override fun sendEvent(params: Any) {
                this@H5Activity.runOnUiThread {
                    val intent = Intent(this@H5Activity, H5Activity::class.java)
                    intent.putExtra("path", params.toString())
                    this@H5Activity.startActivity(intent)
                }
            }

            override fun finish() {
                this@H5Activity.finish()
            }

            // Shows loading without dismissing it; openWindow or setOrientation dismisses it.
            override fun saveData(params: Any) {
                this@H5Activity.runOnUiThread { this@H5Activity.showLoading() }
            }


        }
        jsApi2.setListener(jsBridge)
        webView?.setIJavascriptListener(jsBridge)
        // The loading indicator shown before the page loads stays up until the page calls
        // openWindow or setOrientation.
        showLoading(1)
        webView?.loadUrl(currentUrl ?: "")
        onPageReady()
        // Listeners register after the bridge exists, so scan results and events reach stored
        // callbacks.
        registerRx()
    }

    override fun onDestroy() {
        // Unregistering before destroying the WebView stops late broadcasts from completing
        // callbacks for a torn-down page.
        unregisterRx()
        noonlightClient?.removeListener()
        webView?.destroy()
        // Nulling the view makes later safe-call accesses no-ops.
        webView = null
        super.onDestroy()
    }

    override fun onNavigationIconClick(v: View?) {
        onBackPressed()
    }

    /**
     * Hooks for subclasses: after the page load is started in onCreate, when the bridge reports a
     * loaded page via injectScript, and when setOrientation gets type 100.
     */
    protected open fun onPageReady() {}
    protected open fun onPageLoaded(webView: WebView?, url: String?) {}
    open fun onProgressComplete() {}
}
