/*
 * Hosts a task web page whose JavaScript bridge can play rewarded video ads from four SDKs (GDT,
 * TT, KS, LanRen), open nested pages, share text and launch a WeChat mini program. An ad call
 * stores its completion handler in jsCallback4 and sets showAdWhenLoaded before starting a load.
 * The SDK's load callback then either shows the ad and clears the flag, or onAdLoadFailed clears
 * it and completes the handler with "0". onCreate fills the ad position IDs and the TT loader
 * through initAdSdks, and the load methods read them. taskOpenUrl opens a nested TaskActivity, and
 * onResume answers its handler with "1" when this page returns.
 */
package com.syvolin.cloud.newCloud.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.emar.reward.ads.ADListener
import com.emar.reward.ads.yjf.YJFNoEntrance
import com.emar.reward.listener.OnLoginListener
import com.emar.reward.manager.EmarAdManager
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsRewardVideoAd
import com.kwad.sdk.api.KsScene
import com.lrad.adManager.LanRenManager
import com.lrad.adSource.IRewardVideoProvider
import com.lrad.adlistener.ILanRenRewardAdListener
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.h5.H5Activity
import com.syvolin.base.jsbridge.JsBridgeApi
import com.syvolin.base.log.AppLogger
import com.syvolin.cloud.R
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.cloud.newCloud.IShareManager
import com.syvolin.cloud.newCloud.bean.AppUpgradeInfoBean
import com.syvolin.cloud.newCloud.download.CloudApiManager
import com.syvolin.cloud.newCloud.download.CloudManager as DownloadCloudManager
import com.syvolin.cloud.utils.FloatWindowUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler

/**
 * Registered with ARouter under /task/attend. The class implements RewardVideoADListener itself,
 * so the GDT ad built in loadGdtRewardAd reports its load and error events to onADLoad and onError
 * below.
 */
@Route(path = "/task/attend")
class TaskActivity : ChinaPurchaseActivity(), RewardVideoADListener {
    private val tag2 = "TaskActivity"

    /**
     * Created in initAdSdks from onCreate; loadTtRewardAd dereferences it with !!, so a TT load
     * depends on onCreate having run first.
     */
    private var ttAdNative: TTAdNative? = null

    // set before an ad load is started, cleared when a loaded ad is shown directly
    private var showAdWhenLoaded = false

    /**
     * Handler of the most recent ad or taskOpenUrl bridge call; each new call overwrites it, so
     * only the latest request gets the "0" from a failed load or the "1" from onResume.
     */
    private var jsCallback4: CompletionHandler<String>? = null

    /**
     * Set by taskOpenUrl after the nested page starts; onResume consumes it once, so only the
     * first resume after that start answers the page.
     */
    private var waitingForResult = false

    /**
     * Starts at -1 and takes the status from the upgrade query only when that query delivers a
     * result; it stays -1 if no query runs or the query fails.
     */
    private var appStatus:kotlin.Int? =-1

    /**
     * Queries upgrade info for the part of versionName before the first underscore; for example,
     * "3.2.1_x" queries "3.2.1", and a name with no underscore skips the query. The request runs
     * on the IO scheduler, delivers on the main thread, and is bound to this activity's scope
     * provider, so it is disposed when that scope ends.
     */
    private fun checkAppUpgrade() {
        try {
            val pm = (this as Activity).packageManager
            val info = pm?.getPackageInfo((this as Activity).packageName, 0)
            val versionName = info?.versionName
            if (versionName == null || versionName.isEmpty()|| !versionName.contains("_")) {
                return
            }
            val index = versionName.indexOf("_")
            val version = versionName.substring(0, index)
            val upgradeInfo =
                CloudApiManager.getInstance()
                    .getAppUpgradeInfo(version)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(this.getScopeProvider()))
            upgradeInfo.subscribe(object :
                    BaseObserver<AppUpgradeInfoBean>() {
                    override fun onNext(data: AppUpgradeInfoBean) {
                        appStatus = data.status
                        Log.i("TAG","status："+appStatus)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                    }
                })
        } catch (e: kotlin.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On API 23 and above this opens the system overlay-permission screen for this package, and
     * onActivityResult matches request code 2021. If that screen cannot be opened, or the device
     * runs an older version, only a toast is shown.
     */
    private fun requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + this.packageName)), 2021)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                helper.showToast(R.string.permission_suspend)
            }
        } else {
            helper.showToast(R.string.permission_suspend)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the overlay settings screen closes, the permission is checked again and a toast
        // appears if it is still missing. The ad call that led here is not repeated, so the page
        // has to call again.
        if (requestCode == 2021) {
                if (!FloatWindowUtil.hasOverlayPermission(
                        applicationContext)) {
                    helper.showToast(R.string.permission_suspend)
                }
        }
    }

    /**
     * Creates the TT loader and chooses ad position IDs for two specific host package names. Any
     * other package keeps the values set at the field declarations. On devices matched by the
     * manufacturer or brand check, it also registers the cloud API and starts the upgrade check.
     */
    private fun initAdSdks() {
        ttAdNative = TTAdSdk.getAdManager().createAdNative(this@TaskActivity)
        if (TextUtils.equals(packageName,
                "com.yunyi.smartcamera")) {
            AppLogger.error("===", "==111")
            gdtPosId = "8081149554146096"
            ttCodeId = "945661537"
            ksPosId = 6847000006L
            lanRenPosId = "20000479"
        }

        if (TextUtils.equals(packageName, "com.dorvania.yicamera")) {
            AppLogger.error("===", "==222")
            gdtPosId = "4091220649487100"
            ttCodeId = "945661190"
            lanRenPosId = "20000359"
            ksPosId = 6847000002L
        }

        if (Build.MANUFACTURER.contains("HUAWEI") || Build.BRAND.contains("HUAWEI")) {
            CloudApiManager.getInstance().register()
            checkAppUpgrade()
        }
    }

    /**
     * Assigned in initAdSdks and read each time loadGdtRewardAd builds a new RewardVideoAD.
     */
    private var gdtPosId = ""

    private var gdtRewardAd: RewardVideoAD? = null
    /**
     * True from onADLoad until the next loadGdtRewardAd. Showing the ad does not clear it, so the
     * bridge methods also check hasShown and the expiry time before reusing the ad.
     */
    private var gdtAdReady = false

    /**
     * Replaces any earlier GDT ad with a new one and clears readiness before loading, so a stale
     * ad is not treated as ready during the new load. The result arrives at onADLoad or onError on
     * this activity.
     */
    private fun loadGdtRewardAd() {
        AppLogger.debug(logTag, "packageName:$packageName")
        AppLogger.debug(logTag, "gdt_ad_pos_id:$gdtPosId")

        gdtRewardAd = RewardVideoAD(this, gdtPosId, this)
        gdtAdReady = false
        gdtRewardAd!!.loadAD()
    }

    /**
     * Shows the ad immediately only when a bridge call is waiting; otherwise the loaded ad stays
     * ready for the next tap.
     */
    override fun onADLoad() {
        gdtAdReady = true
        if (showAdWhenLoaded) {
            showAdWhenLoaded = false
            dismissLoading()
            gdtRewardAd!!.showAD()
        }
    }

    /**
     * Sends every GDT error to the shared failure path, which answers the page only when a load
     * was being awaited.
     */
    override fun onError(error: AdError) {
        onAdLoadFailed()
    }

    private var ttCodeId = ""
    private var ttRewardAd: TTRewardVideoAd? = null
    /**
     * Set by the load callback and again by the cache callback; showTtRewardAd clears it together
     * with ttRewardAd.
     */
    private var ttAdReady = false

    /**
     * Requests one vertical TT rewarded video for the current user ID with a 500 by 500 express
     * size. The callbacks mark the ad ready and, when a bridge call is waiting, show it
     * immediately.
     */
    private fun loadTtRewardAd() {
        val adSlot = AdSlot.Builder()
            .setCodeId(ttCodeId)
            .setExpressViewAcceptedSize(500f, 500f)
            .setUserID(httpEngine.user.userId)
            .setMediaExtra("media_extra")
            .setOrientation(TTAdConstant.VERTICAL)
            .build()

        ttAdNative!!.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String) {
                onAdLoadFailed()
            }

            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                ttRewardAd = ad
                ttAdReady = true
                if (showAdWhenLoaded) {
                    showAdWhenLoaded = false
                    showTtRewardAd()
                }
            }

            // Marks the TT ad ready again once its video is cached, without changing ttRewardAd.
            override fun onRewardVideoCached() {
                ttAdReady = true
            }

            override fun onRewardVideoCached(p0: TTRewardVideoAd?) {

            }
        })
    }

    /**
     * Passed to the YJF entrance in onPageLoaded. It takes the entrance only as a constructor
     * argument and declares no members of its own.
     */
    class YjfLoginListener(entrance: YJFNoEntrance?) : OnLoginListener {

    }


    private var ksPosId = 0L
    private var ksRewardAd: KsRewardVideoAd? = null
    /**
     * Set after every successful KS load callback, even when the returned list was empty and
     * ksRewardAd kept its old value. For that reason showKsRewardAd checks the stored ad and
     * isAdEnable before playing.
     */
    private var ksAdLoaded = false
    private var lanRenAdLoaded = false
    private var lanRenAd: IRewardVideoProvider? = null

    /**
     * Clears KS readiness and requests rewarded videos for ksPosId. Only the first ad of the
     * returned list is kept.
     */
    private fun loadKsRewardAd() {
        ksAdLoaded = false
        val scene = KsScene.Builder(ksPosId).build()
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, object : KsLoadManager.RewardVideoAdListener {
            override fun onError(i: Int, s: String?) {
                onAdLoadFailed()
            }

            override fun onRewardVideoAdLoad(ksRewardVideoAds: MutableList<KsRewardVideoAd>?) {
                if (!ksRewardVideoAds.isNullOrEmpty()) {
                    ksRewardAd = ksRewardVideoAds[0]
                }
                ksAdLoaded = true
                if (showAdWhenLoaded) {
                    showAdWhenLoaded = false
                    dismissLoading()
                    showKsRewardAd()
                }
            }
        })
    }

    private var lanRenPosId = ""

    /**
     * Requests a LanRen rewarded video for lanRenPosId. Both the cache callback and the load
     * callback mark it loaded, but only the load callback stores the provider and may show it.
     */
    private fun loadLanRenRewardAd() {
        LanRenManager.getInstance()
            .loadReward(this, lanRenPosId, object : ILanRenRewardAdListener {
                override fun onRewardVideoCached() {
                    lanRenAdLoaded = true
                }

                override fun onRewardError(i: Int, s: String) {
                    onAdLoadFailed()
                }

                override fun onRewardVideoLoad(iRewardVideoProvider: IRewardVideoProvider) {
                    lanRenAd = iRewardVideoProvider
                    lanRenAdLoaded = true
                    if (showAdWhenLoaded) {
                        showAdWhenLoaded = false
                        dismissLoading()
                        showLanRenAd()
                    }
                }
            })
    }

    /**
     * Shared by the error callbacks of all four SDKs. It runs on the UI thread, so the flag and
     * the loading view are handled there whatever thread the callback used. When a bridge call is
     * waiting, it hides the loading view and completes the page's handler with "0". With no
     * waiting call, it has no visible effect.
     */
    private fun onAdLoadFailed() {
        runOnUiThread {
            if (showAdWhenLoaded) {
                showAdWhenLoaded = false
                dismissLoading()
                jsCallback4?.complete("0")
            }
        }
    }

    /** Shows the loaded TT ad once; it is given up, so the next tap loads a new one. */
    private fun showTtRewardAd() {
        val ad = ttRewardAd!!
        ttRewardAd = null
        ttAdReady = false
        dismissLoading()
        ad.showRewardVideoAd(this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test")
    }

    /**
     * Plays the stored KS ad only when one exists and reports isAdEnable; otherwise it does
     * nothing. Before each show it attaches an interaction listener that ignores every event, so
     * nothing here answers the page.
     */
    private fun showKsRewardAd() {
        if (ksRewardAd != null && ksRewardAd!!.isAdEnable) {
            ksRewardAd!!.setRewardAdInteractionListener(object :
                KsRewardVideoAd.RewardAdInteractionListener {
                override fun onAdClicked() {}

                override fun onPageDismiss() {}

                override fun onVideoPlayEnd() {}

                override fun onVideoPlayError(i: Int, i1: Int) {}

                override fun onVideoPlayStart() {}

                override fun onRewardVerify() {}

                override fun onVideoSkipToEnd(v: Long) {}
            })
            ksRewardAd!!.showRewardVideoAd(this, null)
        }
    }

    /**
     * Shows the stored LanRen provider if there is one. The provider and lanRenAdLoaded stay as
     * they are after showing.
     */
    private fun showLanRenAd() {
        lanRenAd?.show(this, null)

    }

    /**
     * initAdSdks runs after the base class setup and fills the ad IDs and the TT loader that the
     * load methods read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAdSdks()
    }

    /**
     * Answers a taskOpenUrl call with "1" on the first resume after the nested page started.
     * waitingForResult is cleared first, so later resumes do not answer again.
     */
    override fun onResume() {
        super.onResume()
        if (waitingForResult && jsCallback4 != null) {
            waitingForResult = false
            jsCallback4!!.complete("1")
        }
    }

    /**
     * Scans every installed package for com.tencent.mm and returns false when the list is null or
     * contains no match.
     */
    fun isWeChatInstalled(context: Context): Boolean {
        val pckList =
            context.packageManager.getInstalledPackages(0)
        if (pckList != null) {
            for (pack in pckList) {
                if (pack.packageName == "com.tencent.mm") {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A single bridge object shared by createJsApi, jsApi2 and the reflection lookup in
     * isJsApiSupported.
     */
    private val taskApi = TaskJsApi()


    override fun createJsApi(): DefaultJsApi {
        AppLogger.debug(logTag, "use task js api")
        return taskApi
    }

    /**
     * Reads through createJsApi each time, which returns the same taskApi instance.
     */
    override val jsApi2: JsBridgeApi
        get() = createJsApi()

    override val logTag: String
        get() = tag2

    /**
     * Returns "1" when any public method of TaskJsApi, inherited ones included, has the given
     * name, and "0" otherwise or on a reflection error. For example, "taskShowAdVideoV2" gives
     * "1", and so does "hashCode", which comes from Object.
     */
    override fun isJsApiSupported(method: String): String {
        try {
            val methods = taskApi.javaClass.methods
            for (m in methods) {
                if (m.name == method) {
                    return "1"
                }
            }
        } catch (e: Exception) {
            AppLogger.error(logTag, "reflect error $e")
        }
        return "0"
    }

    /**
     * Acts only when the loaded URL contains the YJF ad scheme. It reports a statistic,
     * initialises the GDT and TT SDKs if a share manager exists, starts EmarAdManager with logging
     * on, and loads a YJF entrance that uses YjfLoginListener. Other URLs are ignored.
     */
    override fun onPageLoaded(view: WebView?, url: String?) {
        if (url != null && url.contains("yiiot://app/ad-yjf")) {
            yiStatistic.build(this@TaskActivity)
                .setEvent("YJFAd")
                .report()
            if(CloudManager.shareManager!=null){
                CloudManager.shareManager!!.initGdtSdk(this@TaskActivity.applicationContext)
                CloudManager.shareManager!!.initTtSdk(this@TaskActivity.applicationContext)

            }
            EmarAdManager.getInstance().init(this@TaskActivity.applicationContext, "emar_app_id_placeholder")
                .isLogSwitch(true)
            val entrance = YJFNoEntrance(this@TaskActivity, 9438)
            entrance.setShowStatusBar(true)
            entrance.setOnLoginListener(YjfLoginListener(entrance))
            entrance.load(object : ADListener {

            })

        }
    }

    inner class TaskJsApi : PurchaseJsApi() {

        @JavascriptInterface
        override fun taskGoCloudManager(data: Any) {
            runOnUiThread {
                if (userDataSource.isLoggedIn) {
                    DownloadCloudManager.getInstance().openCloudManage()
                } else {
                    startActivity(
                        Intent(
                            this@TaskActivity,
                            CloudManagementActivity::class.java
                        )
                    )
                }
            }
        }

        @JavascriptInterface
        fun taskOpenUrl(data: Any, callback: CompletionHandler<String>) {
            runOnUiThread {
                val intent = Intent(this@TaskActivity, TaskActivity::class.java)
                intent.putExtra("path", data.toString())
                startActivity(intent)
                jsCallback4 = callback
                waitingForResult = true
            }
        }

        @JavascriptInterface
        fun taskShowAdVideo(dataObject: Any, callback: CompletionHandler<String>) {
            if (!FloatWindowUtil.hasOverlayPermission(
                    applicationContext)) {
                if (Build.MANUFACTURER.contains("HUAWEI")) {
                    requestOverlayPermission()
                    return
                }
                if (Build.BRAND.contains("HUAWEI")) {
                    requestOverlayPermission()
                    return
                }
            }

            runOnUiThread {
                jsCallback4 = callback


                showLoading()
                // An ad counts as ready only if it is loaded, not yet shown, and at least one
                // second from expiry. For example, with expireTimestamp at 60000, an
                // elapsedRealtime of 58500 shows the ad, while 59200 triggers a reload.
                if (gdtAdReady && gdtRewardAd != null && !gdtRewardAd!!.hasShown()
                    && SystemClock.elapsedRealtime() < gdtRewardAd!!.expireTimestamp - 1000
                ) {
                    dismissLoading()
                    AppLogger.debug(
                        logTag,
                        "show ad onclick"
                    )
                    showAdWhenLoaded = false
                    gdtRewardAd!!.showAD()
                    return@runOnUiThread
                }

                showAdWhenLoaded = true
                loadGdtRewardAd()
            }
        }

        @JavascriptInterface
        fun taskShowAdVideoV2(dataObject: Any, callback: CompletionHandler<String>) {
            if (!FloatWindowUtil.hasOverlayPermission(
                    applicationContext)) {
                if (Build.MANUFACTURER.contains("HUAWEI")) {
                    requestOverlayPermission()
                    return
                }
                if (Build.BRAND.contains("HUAWEI")) {
                    requestOverlayPermission()
                    return
                }
            }
            runOnUiThread {
                jsCallback4 = callback
                showLoading()
                dataObject.toString()
                val jo = JSONObject(dataObject.toString())
                if (TextUtils.equals(jo.getString("platform"), "0")) {
                    if(CloudManager.shareManager!=null){
                        CloudManager.shareManager!!.initGdtSdk(this@TaskActivity.applicationContext)

                    }
                    if (gdtAdReady && gdtRewardAd != null && !gdtRewardAd!!.hasShown()
                        && SystemClock.elapsedRealtime() < gdtRewardAd!!.expireTimestamp - 1000
                    ) {
                        dismissLoading()
                        AppLogger.debug(
                            logTag,
                            "show ad onclick"
                        )
                        showAdWhenLoaded = false
                        gdtRewardAd!!.showAD()
                        return@runOnUiThread
                    }

                    showAdWhenLoaded = true
                    loadGdtRewardAd()

                } else if (TextUtils.equals(jo.getString("platform"), "2")) {
                    if(CloudManager.shareManager!=null){
                        CloudManager.shareManager!!.initKsSdk(this@TaskActivity.applicationContext)

                    }
                    // KS readiness depends on isAdEnable rather than an expiry time as in the GDT
                    // branch.
                    if (ksAdLoaded && ksRewardAd != null && ksRewardAd!!.isAdEnable) {
                        dismissLoading()
                        showKsRewardAd()
                        return@runOnUiThread
                    }

                    showAdWhenLoaded = true

                    loadKsRewardAd()

                } else if (TextUtils.equals(jo.getString("platform"), "3")) {
                    // This branch initialises all four SDKs through the share manager before it
                    // checks for a LanRen ad.
                    if(CloudManager.shareManager!=null){
                        CloudManager.shareManager!!.initTtSdk(this@TaskActivity.applicationContext)
                        CloudManager.shareManager!!.initGdtSdk(this@TaskActivity.applicationContext)
                        CloudManager.shareManager!!.initKsSdk(this@TaskActivity.applicationContext)
                        AppLogger.error(logTag,"lanren start")
                        CloudManager.shareManager!!.initLanRenSdk(this@TaskActivity.applicationContext)
                        AppLogger.error(logTag,"lanren end")
                    }


                    if (lanRenAdLoaded && lanRenAd != null) {
                        dismissLoading()
                        showLanRenAd()
                        return@runOnUiThread
                    }

                    showAdWhenLoaded = true

                    loadLanRenRewardAd()

                } else {
                    if(CloudManager.shareManager!=null){
                        CloudManager.shareManager!!.initTtSdk(this@TaskActivity.applicationContext)

                    }
                    // showTtRewardAd hides the loading view itself, so this path does not call
                    // dismissLoading first.
                    if (ttRewardAd != null && ttAdReady) {
                        showTtRewardAd()
                        return@runOnUiThread
                    }

                    showAdWhenLoaded = true

                    loadTtRewardAd()

                }
            }
        }

        @JavascriptInterface
        fun taskWechatShare(shareObject: Any) {
            runOnUiThread {
                val context = baseContext
                if (!isWeChatInstalled(context)) {
                    helper.showToast(R.string.cloud_order_pay_no_install_weixin)
                    return@runOnUiThread
                }
                val shareJO = JSONObject(shareObject.toString())
                AppLogger.error(
                    logTag, "start share to wechat $shareJO"
                )
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData =
                    ClipData.newPlainText(null, shareJO.getString("content") + shareJO.getString("url"))
                clipboard.setPrimaryClip(clipData)
                try {
                    val intent = Intent(Intent.ACTION_MAIN)
                    val cmp = ComponentName(
                        "com.tencent.mm",
                        "com.tencent.mm.ui.LauncherUI"
                    )
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setComponent(cmp)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    helper.showToast(R.string.cloud_order_pay_no_install_weixin)
                }
            }
        }

        @JavascriptInterface
        fun taskQQShare(shareObject: Any) {
            runOnUiThread {
                val shareJO = JSONObject(shareObject.toString())
                AppLogger.error(logTag, "start share to qq $shareJO")
                if(CloudManager.shareManager!=null){
                    CloudManager.shareManager!!.share(
                        this@TaskActivity,
                        IShareManager.ShareType.TYPE_QQ,
                        "",
                        shareJO.getString("content"),
                        shareJO.getString("url")
                    )
                }
            }
        }

        @JavascriptInterface
        override fun getIsAppImplementFunc(data: Any): String {
            return isJsApiSupported(data.toString())
        }

        @JavascriptInterface
        override fun startNewPage(data: Any) {
            runOnUiThread {
                val intent = Intent(
                    this@TaskActivity,
                    TaskActivity::class.java
                )
                intent.putExtra("path", data.toString())
                startActivity(intent)
            }
        }

        @JavascriptInterface
        override fun toAppDeviceListPage(data: Any) {
            runOnUiThread {
                setResult(10, intent)
                finish()
            }
        }

        @JavascriptInterface
        fun toAppAlertListPage(data: Any) {
            runOnUiThread {
                setResult(20, intent)
                finish()
            }
        }

        @Throws(JSONException::class)
        @JavascriptInterface
        fun toWXMiniProgram(data: Any) {
            val lens = data.toString().length
            if (lens > 0) {
                Log.i("TAG", "any："+data)
                var jo = JSONObject(data.toString())
                val appstatus = jo.getString("id")
                val path = jo.getString("path")
                // An empty id stops the call here, before any app is launched.
                if(appstatus==null|| appstatus.isEmpty()){
                    return
                }
                try {
                    val intent = Intent(Intent.ACTION_MAIN)
                    val cmp =
                        ComponentName(
                            "com.tencent.mm",
                            "com.tencent.mm.ui.LauncherUI"
                        )
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setComponent(cmp)
                    startActivity(intent)
                } catch (exception: kotlin.Exception) {
                    Toast.makeText(this@TaskActivity,R.string.cloud_order_pay_no_install_weixin,Toast.LENGTH_SHORT).show()
                }
                val api: IWXAPI =
                    WXAPIFactory.createWXAPI(
                        this@TaskActivity,
                        if (CloudManager.moduleConfig.region == CloudConstants.CloudConfigManager.getChinaRegion()
                        ) ("wx_app_id_cn_placeholder") else {
                            "wx_app_id_placeholder"
                        }
                    )
                val req = WXLaunchMiniProgram.Req()
                req.userName = appstatus
                req.path = if(path==null||path.isEmpty()) ("") else path
                req.miniprogramType = 0
                api.sendReq(req)
            }
        }
    }
}
