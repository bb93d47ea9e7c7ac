/*
 * Keeps the app's cloud-storage state for one account and opens the cloud web pages. The service
 * list, device cloud status, free-trial activation info and cached video days are each loaded
 * through `cloudService` and stored in in-memory fields. Other screens then read those fields
 * synchronously, so each getter reflects only the last matching query. The video methods sign a
 * PIN with the device uid, pick a URL for the requested playback speed and turn parsed ranges into
 * seek-bar events. The page openers build a URL from `appParams` and route to a China or non-China
 * web view based on `httpEngine`'s server location.
 */
package com.syvolin.cloud.newCloud.download

import android.text.TextUtils
import android.util.Log
import com.alibaba.android.arouter.launcher.ARouter
import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.SeekBarEvent
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.di.AppParams
import com.syvolin.base.di.HttpEngine
import com.syvolin.base.http.Response
import com.syvolin.base.http.ServerInfo
import com.syvolin.base.http.crypto.HmacSha1Util
import com.syvolin.base.http.okhttp.exception.OkHttpException
import com.syvolin.base.log.AppLogger
import com.syvolin.base.util.DateUtils
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.activity.ChinaFacePurchaseActivity
import com.syvolin.cloud.newCloud.bean.CardActivationCodeInfo
import com.syvolin.cloud.newCloud.bean.CloudDeviceInfo
import com.syvolin.cloud.newCloud.bean.CloudImageInfoObject
import com.syvolin.cloud.newCloud.bean.CloudVideoDay
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo
import com.syvolin.cloud.newCloud.bean.NearlysevendayBean
import com.syvolin.cloud.newCloud.bean.OrderInfo
import com.syvolin.cloud.newCloud.bean.QuickViewInfo
import com.syvolin.cloud.newCloud.bean.QuickViewStat
import com.syvolin.cloud.newCloud.bean.ServiceInfo
import com.syvolin.cloud.newCloud.interactor.CloudRepository
import com.syvolin.cloud.newCloud.util.CloudVideoParser
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder
import java.util.Calendar
import java.util.TimeZone

/**
 * Process-wide singleton. The private constructor means callers must go through `getInstance()`.
 * Most query methods cache their result in fields, so the same instance's getters can answer later
 * without a network call.
 */
class CloudManager private constructor() {
    /**
     * Lazy holder. The JVM's class-initialisation rules ensure `CloudManager()` runs exactly once,
     * even if several threads ask for it at once.
     */
    private object Holder {
        val instance = CloudManager()
    }

    /**
     * This and the other `lateinit` dependencies are filled in by `registerEventBus()`. Any method
     * that touches them before that call throws `UninitializedPropertyAccessException`.
     */
    lateinit var cloudService: CloudRepository
    lateinit var httpEngine: HttpEngine
    lateinit var appParams: AppParams
    lateinit var platform: String
    lateinit var yiStatistic: DeviceBuilder
    lateinit var userDataSource: UserSettings
    /**
     * Updated only by `checkCloudNewUser`. `openPurchasePage` reads it to pass 1 or 0 into the
     * purchase URL.
     */
    var isNewUserFromApi = false
        private set
    /**
     * True when the last `queryServiceInfos` or `queryAllServices` saw at least one in-service
     * entry. It drives `isPurchasable` and `shouldShowPurchase`.
     */
    private var isHasService = false
    /**
     * Reset to false at the start of each service query and set true as soon as one entry is
     * visited. It ends up true only when the server list was non-empty.
     */
    var isServiceChecked = false
    /**
     * The last service that is not auto-renewing (or is canceled or expired) and ends within the
     * next seven days. It stays null when no service qualifies.
     */
    var forceInfo: ServiceInfo? = null
        private set
    private var isTrialUser = false
    /**
     * The last in-service plan with no bound uids, found during the latest service query.
     * `getCurrentService` hides it while notifications are enabled.
     */
    private var currentService: ServiceInfo? = null
    private var faceService: ServiceInfo? = null
    /**
     * Filled only by `queryAllServices`. Each call replaces the contents, so `getAvailableService`
     * and `getFirstFreeService` see the full unfiltered list.
     */
    private val serviceList = ArrayList<ServiceInfo>()
    /**
     * Device cloud status keyed by uid. Writers lock on `CloudManager::class.java` because they
     * run on IO threads.
     */
    private val deviceCloudInfoByUid = HashMap<String, DeviceCloudInfo>()
    private val deviceCloudInfoCache = HashMap<String, DeviceCloudInfo>()
    /**
     * A uid can map to null. This means the server answered but the info did not qualify under
     * `shouldActive()`, which `getFreeCloudInfo` cannot tell apart from "never queried".
     */
    private val freeCloudInfoByUid = HashMap<String, FreeCloudInfo?>()
    /**
     * Face or face-cloud services that are bound to specific devices, with one entry per bound
     * uid. Rebuilt on each `queryAllServices`.
     */
    private val faceServiceByUid = HashMap<String, ServiceInfo>()
    /**
     * Day lists from `preloadCloudVideoDays`. They are served back by `getCachedVideoDays` only
     * when the list length matches `getMaxDays`.
     */
    private var cloudVideoDaysByUid = HashMap<String, List<CloudVideoDay>>()
    var trialFlag: Boolean = false
    var purchaseFlag: Boolean = false

    /**
     * Last result of `getSevenDay`, returned as-is by `getNearlySevenDayBeanData`.
     */
    private var sevenDayInfo: NearlysevendayBean? = null

    // Set once the user closes the player's cloud expiry tip, so it stays closed for the session.
    var clickCloudTempTip: Boolean = false
    fun onDeviceChanged(uid: String) {
    }

    /**
     * Refreshes the shared service state from the full server list, then emits only the in-service
     * entries whose `skuId` matches. The side effects cover every returned service, not just the
     * filtered ones.
     */
    fun queryServiceInfos(skuId: Long): Observable<List<ServiceInfo>> {
        // Chooses the SKU type from the module's configured platform. On the main platform, the
        // instance's own `platform` may select the alias instead. Any unmatched platform falls
        // back to `fallbackPlatform()`.
        val skuType = when {
            com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.mainPlatform() -> {
                if (platform == CloudConstants.CloudConfigManager.mainPlatformAlias()) {
                    CloudConstants.CloudConfigManager.mainPlatformAlias()
                } else {
                    CloudConstants.CloudConfigManager.mainPlatform()
                }
            }

            com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.secondaryPlatform() -> {
                CloudConstants.CloudConfigManager.secondaryPlatform()
            }

            com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.tertiaryPlatform() -> {
                CloudConstants.CloudConfigManager.tertiaryPlatform()
            }

            else -> {
                CloudConstants.CloudConfigManager.fallbackPlatform()
            }
        }
        // Both the request and the mapping run on IO threads, so the fields below are written off
        // the main thread.
        return cloudService.queryServiceList(skuType)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {
                // Cleared before the loop so an empty or changed list cannot leave stale values
                // behind.
                currentService = null
                forceInfo = null
                var isService = false
                isServiceChecked = false
                it.forEach { serviceInfo ->
                    run {
                        isServiceChecked = true
                        // Only unbound plans (`uidList` null or empty) count as the account-wide
                        // current service. When several match, the later one in the list wins.
                        if (serviceInfo.isInService() && (serviceInfo.uidList.isNullOrEmpty())) {
                            currentService = serviceInfo
                        }
                        if ((serviceInfo.isInService())) {
                            isService = true
                        }
                        if (!serviceInfo.isAutoRenew() || serviceInfo.isCanceledOrExpired()) {
                            // The window is 7*24*60*60*1000 = 604,800,000 ms. A plan ending three
                            // days from now qualifies, a plan ending eight days from now does not,
                            // and one already past its `endTime` is skipped.
                            if (serviceInfo.endTime > System.currentTimeMillis() && serviceInfo.endTime - System.currentTimeMillis() < 7 * 24 * 60 * 60 * 1000) {
                                forceInfo = serviceInfo
                            }
                        }
                    }
                }
                AppLogger.error("emptyService = $currentService")
                isHasService = isService
                (it as MutableList<ServiceInfo>).sort()
                // The server list was sorted in place just above, so the filtered result keeps
                // that sort order.
                it.filter { serviceInfo ->
                    serviceInfo.skuId == skuId && serviceInfo.isInService()
                }
            }
    }

    /**
     * Same state refresh as `queryServiceInfos`, plus face-service tracking and a full copy into
     * `serviceList`. Emits the whole list unfiltered.
     */
    fun queryAllServices(): Observable<List<ServiceInfo>> {
       // On the main platform, two SKU types are requested together as one comma-separated string.
       // Otherwise the configured platform string is sent as the type.
       val skuType = if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.mainPlatform()) {
           "yihome,kami"
        } else {
            com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform
        }
        return cloudService.queryServiceList(skuType)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {
                currentService = null
                forceInfo = null
                var isService = false
                isServiceChecked = false
                // Rebuilt from scratch so that devices no longer bound to a face plan drop out.
                faceServiceByUid.clear()
                it.forEach { serviceInfo ->
                    run {
                        isServiceChecked = true
                        // Face plans are excluded here, so `currentService` holds only a regular,
                        // unbound, in-service plan.
                        if (serviceInfo.isInService() && (serviceInfo.uidList.isNullOrEmpty()) && !serviceInfo.isFaceService()) {
                            currentService = serviceInfo
                        }
                        // An unbound face or face-cloud plan applies account-wide and is kept in
                        // `faceService`.
                        if (serviceInfo.isInService() && (serviceInfo.uidList.isNullOrEmpty()) && (serviceInfo.isFaceService() || serviceInfo.isFaceCloudService())) {
                            faceService = serviceInfo
                        }
                        // A bound face plan is indexed under each of its uids. A uid listed by two
                        // plans ends up with the later plan.
                        if (serviceInfo.isInService() && (!serviceInfo.uidList.isNullOrEmpty()) && (serviceInfo.isFaceService() || serviceInfo.isFaceCloudService())) {
                            serviceInfo.uidList.forEach { uid ->
                                faceServiceByUid[uid] = serviceInfo
                            }
                        }
                        if ((serviceInfo.isInService())) {
                            isService = true
                        }
                        if (!serviceInfo.isAutoRenew() || serviceInfo.isCanceledOrExpired()) {
                            if (serviceInfo.endTime > System.currentTimeMillis() && serviceInfo.endTime - System.currentTimeMillis() < 7 * 24 * 60 * 60 * 1000) {
                                forceInfo = serviceInfo
                            }
                        }
                    }
                }
                AppLogger.error("------------------emptyService = $currentService")
                isHasService = isService
                // Replaced only after the loop finishes, so the getters below see either the old
                // list or the complete new one.
                serviceList.clear()
                serviceList.addAll(it)
                it
            }
    }

    /**
     * Returns nothing while notifications are enabled. Otherwise it returns the first in-service
     * plan that still has room for another device.
     */
    fun getAvailableService(): ServiceInfo? {
        if (userDataSource.isNotificationEnabled) {
            return null
        }
        // For example, with `deviceMaxCnt` 3 and two bound uids, the plan qualifies (2 < 3). With
        // three bound uids it does not. An unbound plan always qualifies.
        return serviceList.firstOrNull { it != null && (it.isInService() && (it.uidList.isNullOrEmpty() || it.uidList.size < it.deviceMaxCnt)) }
    }

    /**
     * Unlike `getAvailableService`, this ignores the notification setting and accepts only plans
     * with no bound uids.
     */
    fun getFirstFreeService(): ServiceInfo? {
        return serviceList.firstOrNull { it != null && (it.isInService() && (it.uidList.isNullOrEmpty())) }
    }

    /**
     * 设备套餐信息
     */
    fun getFaceService(uid: String): ServiceInfo? {
        return faceServiceByUid[uid]
    }

    /**
     * Caches the result as a side effect while still emitting the raw info to the caller, whether
     * or not it qualifies under `shouldActive()`.
     */
    fun queryFreeCloudInfo(uid: String): Observable<FreeCloudInfo> {
        return cloudService.getCloudFreeInfo(uid).doOnNext { freeCloudInfoByUid[uid] = if (it.shouldActive()) it else null }
    }

    /**
     * 批量获取激活信息
     */
    fun queryFreeCloudInfos(uids: String): Observable<List<FreeCloudInfo>> {
        // Batch version of `queryFreeCloudInfo`. The cache update happens in `map` on an IO
        // thread.
        return cloudService.getActiveInfo(uids)
            .observeOn(Schedulers.io())
            .map {
                // Cleared first, so uids from earlier queries that are missing from this response
                // disappear from the cache.
                freeCloudInfoByUid.clear()
                it.forEach { freeInfo ->
                    freeCloudInfoByUid[freeInfo.uid] = if (freeInfo.shouldActive()) freeInfo else null
                }
                return@map it
            }
    }

    fun activateDeviceCloud(uid: String): Observable<String> {
        return cloudService.activateDeviceCloud(uid)
    }

    /**
     * 校验激活码
     */
    fun cardActivate(
            password: String,
            orderCode: String,
            type: Int,
            subType: Int,
            uid: String
    ): Observable<CardActivationCodeInfo> {
        return cloudService.cardActivate(password, orderCode, type, subType, uid)
    }

    /**
     * Reads only what the two free-info queries stored. It returns null both for unknown uids and
     * for info that did not qualify under `shouldActive()`.
     */
    fun getFreeCloudInfo(uid: String): FreeCloudInfo? {
        return freeCloudInfoByUid[uid]
    }

    fun isHasService(): Boolean {
        return isHasService
    }

    fun getDeviceCloudInfo(uid: String): DeviceCloudInfo? {
        return deviceCloudInfoByUid[uid]
    }

    /**
     * Keeps `deviceCloudInfoByUid` in step with single-device lookups. A success stores the
     * status; an `OkHttpException` with code 50004 removes the uid's entry. Other errors leave the
     * cache unchanged.
     */
    fun queryDeviceCloudInfo(uid: String): Observable<DeviceCloudInfo> {
        return cloudService.queryDeviceCloudInfo(uid).observeOn(Schedulers.io())
            .doOnError {
                // The error is still passed downstream after the entry is removed.
                if (it is OkHttpException && it.code == 50004) {
                    synchronized(CloudManager::class.java) {
                        deviceCloudInfoByUid.remove(uid)
                    }
                }
            }
            .doOnNext {
                // Locks on the same class object as `queryDeviceStatuses`, so a single write
                // cannot interleave with a full rebuild.
                synchronized(CloudManager::class.java) {
                    deviceCloudInfoByUid[uid] = it
                }
            }
    }

    fun getOrderInfo(beforeOrderCode: String): Observable<OrderInfo> {
        return cloudService.getPendingOrder(beforeOrderCode)
    }

    /**
     * Replaces the whole device-status cache with the server list, keyed by each entry's
     * `eiNumber`. The clear and refill happen under one lock.
     */
    fun queryDeviceStatuses(): Observable<List<CloudDeviceInfo>> {
        return cloudService.queryDeviceCloudList()
                .observeOn(Schedulers.io())
                .map {
                    synchronized(CloudManager::class.java) {
                        // Devices missing from the response lose their cached status.
                        deviceCloudInfoByUid.clear()
                        it.forEach {
                            deviceCloudInfoByUid.put(it.eiNumber, it.deviceCloudStatus)
                        }
                    }
                    return@map it
                }
    }

    fun queryCloudOrder(orderCode: String) = cloudService.setWechatPayResultRetry(orderCode)

    /**
     * Must run before most other methods, because the injection fills the `lateinit` dependencies
     * above.
     */
    fun registerEventBus() {
        com.syvolin.cloud.newCloud.CloudManager.cloudComponent.injectApiManager(this)
    }

    /**
     * Like the other page openers, this picks the China web-view route only when the server
     * location is CHINA, then passes the configured URL as the "path" extra.
     */
    fun openCloudTutorial() {
        ARouter.getInstance().build(
            if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                "/cloud/webview_china" else "/cloud/webview"
        )
                .withString("path", appParams.getParam(CloudConstants.CloudConfigManager.tutorialUrl()))
                .navigation()
    }

    fun getOrderPayResult(orderCode: String): Observable<String> {
        return cloudService.getAlipayInfo(orderCode)
    }

    fun getOrderDetailInfo(orderCode: String) = cloudService.getAlipayRenewInfo(orderCode)

    fun getOrderDetail(orderCode: String) = cloudService.setAlipayResult(orderCode)

    fun submitOrder(orderCode: String, name: String, planId: String)
            = cloudService.getWechatAutoRenew(
        orderCode,
        name,
        planId
    )

    fun getWechatPayInfo(orderCode: String) = cloudService.getWechatPayInfo(orderCode)

    fun getOrderStatus(orderCode: String) = cloudService.queryOrder(orderCode)

    fun getWechatPayInfoWithName(orderCode: String, name: String, planId: String) =
        cloudService.getWechatRenewPay(
            orderCode,
            name,
            planId
        )

    fun getPasswordInfo(password: String) = cloudService.queryAutoSku(password)

    fun queryOrderStatus(orderCode: String) = cloudService.setWechatPayResult(orderCode)

    fun getCloudModeStatus(openFlag: Boolean, uid: String, mode: String) =
        cloudService.setCloudFlag(openFlag, uid, mode)

    fun getBusinessOrder(businessOrderCode: String) = cloudService.deleteService(businessOrderCode)

    /**
     * Sets `isNewUserFromApi` from the "newuser" field and emits the value. A response that is not
     * a JSON object leaves the previous value in place and emits it again.
     */
    fun checkCloudNewUser(appPlatform: String) = cloudService.getCloudNewUser(appPlatform)
        .observeOn(Schedulers.io())
        .map { t ->
            if (t.isJsonObject) {
                // Only an integer 1 counts as new. A missing field or any other value gives false.
                isNewUserFromApi = t.asJsonObject?.get("newuser")?.asInt == 1
            }
            isNewUserFromApi
        }

    /**
     * Stores the server's trial flag (trial == 1) in `isTrialUser`. Callers read it through
     * `isTrialUser()`, which may override it.
     */
    fun checkTrialStatus(appPlatform: String) = cloudService.getCloudTrial(appPlatform)
        .observeOn(Schedulers.io())
        .map { trialInfo ->
            isTrialUser = trialInfo.trial == 1
            AppLogger.debug("cloud new user = $isTrialUser")
            isTrialUser
        }

    /**
     * Every path returns the negation of `isHasService`, so the platform and location checks do
     * not change the result.
     */
    fun isPurchasable(): Boolean {
        if (
            (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform != CloudConstants.CloudConfigManager.fallbackPlatform()) &&
            (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform != CloudConstants.CloudConfigManager.tertiaryPlatform()) &&
            (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform != CloudConstants.CloudConfigManager.mainPlatform())
        ) {
            if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA) {
                return !isHasService
            }
            return !isHasService
        }
        return !isHasService
    }

    /**
     * Signs the PIN with the uid, fetches the URL map for the time range, and picks the entry that
     * matches the playback `type`.
     */
    fun getVideoUrl(type: Int, uid: String, startTime: Long, endTime: Long, pincode: String): Observable<String?> {

        val passwordSign = HmacSha1Util.signWithSalt(pincode, uid)
        return cloudService.getCloudVideo(uid, startTime, endTime, passwordSign)
            .observeOn(Schedulers.io())
            .map {
                pickViewUrl(type, it)
            }
    }

    /**
     * Wraps the day list into a `QuickViewInfo` holding one stat for this uid.
     */
    fun getQuickViewInfo(uid: String, startTime: Long, endTime: Long): Observable<QuickViewInfo> {
        return cloudService.getCloudVideoDayList(uid, startTime, endTime)
                .observeOn(Schedulers.io())
                .map { t ->
                    QuickViewInfo().apply {
                        // An empty day list yields a `QuickViewInfo` whose code and stats are left
                        // at their defaults.
                        if (t.isNotEmpty()) {
                            this.code = Response.SuccessCode
                            this.stats = arrayListOf<QuickViewStat>().apply {
                                add(QuickViewStat().apply {
                                    this.uid = uid
                                    this.days = t
                                })
                            }
                        }
                    }
                }
    }

    fun getCloudImageInfo(
            uid: String,
            startTimeCut: Long,
            endTimeCut: Long,
            num: Long,
            pinCode: String?
    ): Observable<CloudImageInfoObject> {
        // Only a supplied PIN is signed with the uid. Without one, the request carries no computed
        // signature.
        val salt = if (pinCode != null) {
            HmacSha1Util.signWithSalt(pinCode, uid)
        } else {
            ""
        }
        return cloudService.getCloudImages(uid, startTimeCut, endTimeCut, num, salt)
    }

    /**
     * Serves the cached day list only when its length equals `getMaxDays(uid)`. For example, with
     * `maxVideoActiveDays` 6, only a seven-entry list is returned. Any other length returns null,
     * which makes `preloadCloudVideoDays` fetch again.
     */
    fun getCachedVideoDays(uid: String): List<CloudVideoDay>? {
        return if (cloudVideoDaysByUid[uid] != null && (cloudVideoDaysByUid[uid]
                ?: arrayListOf()).size == getMaxDays(uid)
        ) {
            cloudVideoDaysByUid[uid]
        } else null
    }

    fun getMaxDays(uid: String): Int {
        val deviceCloudInfo = getDeviceCloudInfo(uid)
        // Adds one day to the device's active-day count. For example, 6 becomes 7. An unknown
        // device gives 0, and both 0 and 1 fall back to 31.
        var maxDay = deviceCloudInfo?.let { it.maxVideoActiveDays + 1 } ?: 0
        if (maxDay <= 1) {
            maxDay = 31
        }
        return maxDay
    }

    /**
     * For each uid without a usable cache, requests the day list covering `getMaxDays` days ending
     * today. It stores the result and reports it through the callback. Each uid gets its own
     * subscription, so the callback can fire once per uid in any order.
     */
    fun preloadCloudVideoDays(uids: Array<String>, callback: VideoInfoLoader.ParseCallback<List<CloudVideoDay>>) {
        val todayTS = todayStartTimestamp()
        uids.forEach { eiNumber ->
            val items = getCachedVideoDays(eiNumber)
            if (items == null) {
                // Timestamps are in seconds. With 7 max days, `start` is today's midnight minus
                // 6×86,400 and `end` is tomorrow's midnight, a span of seven calendar days.
                val start = todayTS - (getMaxDays(eiNumber) - 1) * 24 * 3600L
                val end = todayTS + 24 * 3600L
                cloudService.getCloudVideoDayList(eiNumber, start, end)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .map {
                            // A `HashSet` drops entries that `CloudVideoDay` equality treats as
                            // the same, and the resulting list order is not defined.
                            val resArray = HashSet<CloudVideoDay>()
                            it.forEach {
                                val day = CloudVideoDay().apply {
                                    this.timeStamp = it.ts
                                    this.isHasVideo = true
                                }
                                resArray.add(day)
                            }
                            // The cache is written from an IO thread, and the callback is also
                            // invoked there.
                            cloudVideoDaysByUid[eiNumber] = resArray.toList()
                            callback.onSuccess(resArray.toList())
                        }.subscribe({}, { error ->
                            AppLogger.error("preload cloud video days failed: $error")
                            // Non-HTTP failures are reported as code -1.
                            callback.onError((error as? OkHttpException)?.code ?: -1)
                        })
            }
        }
    }

    /**
     * Picks the URL for `type`, asks `VideoInfoLoader` to parse the video, and bridges the parse
     * callback into the stream. The result is a map of "date_index", "url", "events" and, when
     * present, "parser".
     */
    fun getVideoUrlWithParse(
        type: Int,
        uid: String,
        dayIdx: Int,
        startTime: Long,
        endTime: Long,
        filterUselessThumb: Boolean,
        pincode: String,
        traceTime: Boolean
    ): Observable<MutableMap<String, Any>> {
        val passwordSign = HmacSha1Util.signWithSalt(pincode, uid)
        return cloudService.getCloudVideo(uid, startTime, endTime, passwordSign)
            .observeOn(Schedulers.io())
            .map {
                pickVideoUrl(type, it)
            }
            .flatMap { videoUrl ->
                Observable.create<MutableMap<String, Any>> { emitter ->
                    VideoInfoLoader.getInstance().loadVideoInfo(
                        uid,
                        videoUrl,
                        filterUselessThumb,
                        traceTime,
                        type,
                        httpEngine.serverInfo.location,
                        object : VideoInfoLoader.ParseCallback<CloudVideoParser?> {
                            // Each parsed seek range becomes one `SeekBarEvent`. A null parser or
                            // null ranges yields an empty event list rather than an error.
                            override fun onSuccess(parser: CloudVideoParser?) {
                                val ranges = parser?.seekRanges
                                val eventsInfo = HashMap<String, Any>()
                                val events = arrayListOf<SeekBarEvent>()
                                ranges?.let {
                                    for (range in ranges) {
                                        val startTime = range.start
                                        val event = SeekBarEvent()
                                        event.startTime = startTime
                                        event.duration = range.length
                                        // For example, a range starting at 1000 with length 30
                                        // gives `endTime` 1030 and `duration` 30.
                                        event.endTime = startTime + range.length
                                        events.add(event)
                                        AppLogger.errorWithTag(
                                            "CloudManager",
                                            " return seekbar start time ${DateUtils.formatDateTimeSeconds(event.startTime)} " +
                                                    "end time = ${DateUtils.formatDateTimeSeconds(event.endTime)}"
                                        )
                                    }
                                }
                                AppLogger.errorWithTag(
                                    "CloudManager",
                                    " return seekbar start time  size = ${events.size}"
                                )
                                eventsInfo["date_index"] = dayIdx
                                // The picked URL is asserted non-null when it is stored.
                                eventsInfo["url"] = videoUrl!!
                                eventsInfo["events"] = events
                                parser?.let { eventsInfo["parser"] = it }
                                emitter.onNext(eventsInfo)

                            }

                            override fun onError(code: Int) {
                                // Skips the error after disposal. RxJava would otherwise route it
                                // to its global error handler.
                                if (emitter.isDisposed) {
                                    return
                                }
                                emitter.onError(OkHttpException(code, "video parse error"))
                            }
                        }
                    )
                }
            }
    }

    fun getCloudVideoRecords(uid: String, startTime: Long, endTime: Long) =
        cloudService.deleteCloudVideo(uid, startTime, endTime)

    /**
     * On the fallback, tertiary and main platforms this reduces to `isPurchasable()`. Elsewhere,
     * China shows the purchase prompt only without a service. Other regions also show it to trial
     * users.
     */
    fun shouldShowPurchase(): Boolean {
        if (
            (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.fallbackPlatform()) ||
            (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.tertiaryPlatform()) ||
            (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.mainPlatform())
        ) {
            return isPurchasable()
        }
        return when (httpEngine.serverInfo.location) {
            ServerInfo.ServerLocation.CHINA -> !isHasService
            else -> {
                if (isTrialUser()) {
                    true
                } else {
                    isPurchasable()
                }
            }
        }
    }

    /**
     * Returns the stored trial flag, except on the fallback or tertiary platform with a CHINA
     * server, where it is always false.
     */
    fun isTrialUser(): Boolean {
        if (!((com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.fallbackPlatform()) ||
                    (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.tertiaryPlatform())) ||
            httpEngine.serverInfo.location != ServerInfo.ServerLocation.CHINA
        ) {
            return isTrialUser
        }
        return false
    }


    private fun todayStartTimestamp(): Long {
        // Midnight is taken in GMT+8 when notifications are enabled, and in the device's default
        // zone otherwise.
        val calendar = if (userDataSource.isNotificationEnabled) Calendar.getInstance(TimeZone.getTimeZone("GMT+8")) else Calendar.getInstance(
                TimeZone.getDefault())
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        // Milliseconds are not reset, but the division by 1000 drops them, so the result is whole
        // seconds at local midnight.
        return calendar.timeInMillis / 1000
    }

    /**
     * Speed 4 uses "viewUrlX4" with no fallback. Speed 16 uses "viewUrlX16" but falls back to
     * "viewUrl" when that is empty or missing. Any other type uses "viewUrl".
     */
    private fun pickViewUrl(type: Int, it: HashMap<String, String>): String? {
        return when (type) {
            4 -> {
                it["viewUrlX4"]
            }
            16 -> {
                val url = it["viewUrlX16"]
                if (TextUtils.isEmpty(url)) {
                    it["viewUrl"]
                } else {
                    url
                }
            }
            else -> {
                it["viewUrl"]
            }
        }
    }

    /**
     * Same selection as `pickViewUrl`, with a debug log added. It is used by the parsing path.
     */
    private fun pickVideoUrl(type: Int, it: HashMap<String, String>): String? {
        AppLogger.debug("get cloud video info url")
        return when (type) {
            4 -> {
                it["viewUrlX4"]
            }
            16 -> {
                val url = it["viewUrlX16"]
                if (TextUtils.isEmpty(url)) {
                    it["viewUrl"]
                } else {
                    url
                }
            }
            else -> {
                it["viewUrl"]
            }
        }
    }

    /**
     * Caches the seven-day info for `getNearlySevenDayBeanData` as each value passes through.
     */
    fun getSevenDay():Observable<NearlysevendayBean> {
        return cloudService.queryNearlySevenDay().subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map { info ->
                    sevenDayInfo = info
                    info
                }
    }

    fun getNearlySevenDayBeanData() = sevenDayInfo

    /**
     * Returns null while notifications are enabled, even if the last service query found a current
     * service.
     */
    fun getCurrentService() = if (userDataSource.isNotificationEnabled) null else currentService

    /**
     * Set true by the purchase-page openers and false by the nickname, renew and order-with-panel
     * openers and by `reset()`. Both `isPurchaseOpened` and `isWebviewOpened` report it.
     */
    private var purchaseWebviewOpened = false

    fun openHelpPage() {
        ARouter.getInstance().build(
            if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                "/cloud/webview_china" else "/cloud/webview"
        )
                .withString("path", appParams.getParam(CloudConstants.CloudConfigManager.helpUrl()))
                .navigation()
    }

    fun openDeviceStore() {
        ARouter.getInstance().build("/device/store").navigation()
    }

    fun isPurchaseOpened() = purchaseWebviewOpened

    fun openCloudGuide() {
        ARouter.getInstance().build(
            if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                "/cloud/webview_china" else "/cloud/webview"
        )
                .withString("path", appParams.getParam(CloudConstants.CloudConfigManager.guideUrl()))
                .navigation()
    }

    fun openNickNamePage(uid: String, nickName: String) {
        purchaseWebviewOpened = false
        // The nickname is URL-encoded as UTF-8. The uid is appended without encoding.
        val url = "${appParams.getParam(CloudConstants.CloudConfigManager.nickNameUrl())}" +
                "?name=${URLEncoder.encode(
                    nickName,
                    "utf-8"
                )}&uid=$uid"
        ARouter.getInstance().build(
            if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                "/cloud/webview_china" else "/cloud/webview"
        )
                .withString("path", url)
                .navigation()
    }

    /**
     * One platform value gets the not-ready screen. Other platforms mark the purchase web view as
     * open, open it, and report a visit event.
     */
    fun openPurchasePage() {
        if ("kangjia" == platform) {
            ARouter.getInstance().build("/cloud/not_ready").navigation()
        } else {
            purchaseWebviewOpened = true
            val path = appParams.getParam(CloudConstants.CloudConfigManager.purchaseUrlTemplate())
            // The configured template is expected to hold one integer format slot, filled with 1
            // for an API-reported new user and 0 otherwise.
            val url = String.format(path, if (isNewUserFromApi) 1 else 0)
            Log.d("CLoud", "------------ path = $url")
            ARouter.getInstance().build(
                if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                    "/cloud/webview_china" else "/cloud/webview"
            )
                    .withString("path", url)
                    .navigation()
            yiStatistic.build(BaseApplication.getInstance()).setEvent("cloudPurchase_visit").setDebug(true).report()
        }
    }

    /**
     * The order code is appended directly to the configured URL, so that value must already end
     * where the code belongs.
     */
    fun openOrderPage(orderCode: String) {
        ARouter.getInstance().build(
            if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                "/cloud/webview_china" else "/cloud/webview"
        )
                .withString("path", "${appParams.getParam(CloudConstants.CloudConfigManager.orderUrl())}$orderCode")
                .navigation()
    }

    /**
     * Builds the query with `orderCode` and `skuId`. Values are inserted without URL encoding.
     */
    fun openRenewPage(orderCode: String, skuId: String) {
        purchaseWebviewOpened = false
        ARouter.getInstance().build(
            if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                "/cloud/webview_china" else "/cloud/webview"
        )
                .withString("path", "${appParams.getParam(CloudConstants.CloudConfigManager.renewUrl())}?orderCode=$orderCode&skuId=$skuId")
                .navigation()
    }

    /**
     * Same as `openRenewPage`, plus a "cloud_id" parameter.
     */
    fun openRenewPageWithCloud(orderCode: String, skuId: String, cloudId: String) {
        purchaseWebviewOpened = false
        ARouter.getInstance().build(
            if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                "/cloud/webview_china" else "/cloud/webview"
        )
                .withString("path", "${appParams.getParam(CloudConstants.CloudConfigManager.renewUrl())}?orderCode=$orderCode&skuId=$skuId&cloud_id=$cloudId")
                .navigation()
    }

    fun openPurchaseWithOrder(uid: String, orderCode: String, panelVisible: Boolean, skuId: String?, cloudId: String?) {
        purchaseWebviewOpened = false
        if (panelVisible) {
            // With the panel visible, the order code is appended straight after the configured
            // panel URL, followed by "&uid=".
            val url = "${appParams.getParam(CloudConstants.CloudConfigManager.orderPanelUrl())}$orderCode&uid=$uid"
            ARouter.getInstance().build(
                if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                    "/cloud/webview_china" else "/cloud/webview"
            )
                    .withString("path", url)
                    .navigation()
        } else {
            // The renew path adds `skuId` and "cloudId" only when they are non-empty. This key
            // differs from the "cloud_id" used by `openRenewPageWithCloud` and
            // `openPurchaseWebView`.
            var url = "${appParams.getParam(CloudConstants.CloudConfigManager.renewUrl())}?orderCode=$orderCode&uid=$uid"
            if (skuId?.isNotEmpty() == true) {
                url = "$url&skuId=$skuId"
            }
            if (cloudId?.isNotEmpty() == true) {
                url = "$url&cloudId=$cloudId"
            }
            ARouter.getInstance().build(
                if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                    "/cloud/webview_china" else "/cloud/webview"
            )
                    .withString("path", url)
                    .navigation()
        }
    }

    fun openCloudManage() {
        ARouter.getInstance().build("/system/flutter_cloud_manage").navigation()
    }

    fun openPurchaseWithCloudId(cloudId: String?) {
        openPurchaseWebView(cloudId, null)
    }

    fun openDefaultPurchase() {
        openPurchaseWithCloudId(null)

    }

    /**
     * Marks the purchase web view as open and passes the uid, plus a source flag chosen by
     * `isForce`, to the face-purchase route.
     */
    fun openFacePurchase(uid: String, isForce: Boolean) {
        purchaseWebviewOpened = true
        ARouter.getInstance().build("/cloud/face/webview_china")
                .withString("path", "https://test-h5.example/cnApph5/faceDetection/")
                .withString("uid", uid)
                .withInt(ChinaFacePurchaseActivity.getIntentFromFaceKey(),
                        if (isForce) ChinaFacePurchaseActivity.getCameraSettingSource() else ChinaFacePurchaseActivity.getDefaultSource())
                .navigation()
    }

    /**
     * Builds the purchase URL from the notification setting, the optional device `eiNumber` and
     * the optional `cloudId`, then opens it and reports a visit. The same platform check as
     * `openPurchasePage` diverts to the not-ready screen.
     */
    fun openPurchaseWebView(cloudId: String?, eiNumber: String?) {
        if ("kangjia" == platform) {
            ARouter.getInstance().build("/cloud/not_ready").navigation()
        } else {
            purchaseWebviewOpened = true
            AppLogger.error("payment is new buy")
            // With notifications enabled and no `eiNumber`, a separate default purchase URL is
            // used. Otherwise the purchase URL is used, with "?uid=" added when an `eiNumber` is
            // given.
            var url = if (
                  userDataSource.isNotificationEnabled) {
                if (!TextUtils.isEmpty(eiNumber)) {
                    "${appParams.getParam(CloudConstants.CloudConfigManager.purchaseUrl())}?uid=$eiNumber"
                } else {
                    appParams.getParam(CloudConstants.CloudConfigManager.defaultPurchaseUrl())
                }
            } else {
                var goldenUrl = appParams.getParam(CloudConstants.CloudConfigManager.purchaseUrl())
                if (!TextUtils.isEmpty(eiNumber)) {
                    goldenUrl = "$goldenUrl?uid=$eiNumber"
                }
                goldenUrl
            }
            // "cloud_id" is joined with "&" when the URL already has a query, and with "?"
            // otherwise. For example, "…?uid=A" becomes "…?uid=A&cloud_id=B".
            if (!TextUtils.isEmpty(cloudId)) {
                url = if (!TextUtils.isEmpty(url) && (url?.contains("?") == true)) {
                    "$url&cloud_id=${cloudId}"
                } else {
                    "$url?cloud_id=${cloudId}"
                }
            }
            ARouter.getInstance().build(
                if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                    "/cloud/webview_china" else "/cloud/webview"
            )
                    .withString("path", url)
                    .navigation()
            AppLogger.error("===连接=${url}")
            yiStatistic.build(BaseApplication.getInstance()).setEvent("cloudPurchase_visit").setDebug(true).report()
        }
    }

    /**
     * Shares the not-ready check. One other platform value goes to the default purchase flow, and
     * all remaining platforms open the old purchase URL and report a visit.
     */
    fun goToOldPerson() {
        if ("kangjia" == platform) {
            ARouter.getInstance().build("/cloud/not_ready").navigation()
        } else {
            if ("yihome" == platform) {
                openDefaultPurchase()
            } else {
                AppLogger.error("goToOldPerson")
                ARouter.getInstance().build(
                    if (httpEngine.serverInfo.location == ServerInfo.ServerLocation.CHINA)
                        "/cloud/webview_china" else "/cloud/webview"
                )
                        .withString("path", appParams.getParam(CloudConstants.CloudConfigManager.oldPurchaseUrl()))
                        .navigation()
                AppLogger.error("===连接 111=${appParams.getParam(CloudConstants.CloudConfigManager.oldPurchaseUrl())}")
                yiStatistic.build(BaseApplication.getInstance()).setEvent("cloudPurchase_visit").setDebug(true).report()
            }

        }
    }

    /**
     * Clears the per-account flags, the current and forced services, the device-status maps and
     * the free-info cache. `serviceList`, the face-service fields, cached video days,
     * `isNewUserFromApi` and `sevenDayInfo` are left as they are.
     */
    fun reset() {
        isHasService = false
        forceInfo = null
        isServiceChecked = false
        isTrialUser = false
        currentService = null
        purchaseWebviewOpened = false
        deviceCloudInfoByUid.clear()
        deviceCloudInfoCache.clear()
        freeCloudInfoByUid.clear()
    }

    fun isWebviewOpened(): Boolean {
        return purchaseWebviewOpened
    }

    companion object {
        /**
         * Reading `Holder.instance` here creates the singleton when the companion is initialised,
         * and `getInstance()` returns that same object every time.
         */
        private val instance: CloudManager = Holder.instance

        @JvmStatic
        fun getInstance(): CloudManager {
            return instance
        }
    }

}
