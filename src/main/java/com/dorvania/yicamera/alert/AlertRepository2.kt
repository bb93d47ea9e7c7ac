/*
 * Keeps a local alert store in step with the cloud alert service and serves alerts from it, all
 * through one shared companion object. initAlertDao must run first, because every store call goes
 * through alertDao!!, and it also loads latestAlertTime and earliestAlertTime in seconds on the io
 * scheduler. syncAlerts and the get methods pull alerts from the network via syncAlertsByPage.
 * That method saves each page and walks backward in time until a short page arrives, then marks
 * the sync state done and refreshes the two times. Reads come back as Rx paged lists or plain
 * lists built from the store, and most writes are queued on Schedulers.io() and return at once.
 */
package com.dorvania.yicamera.alert

import androidx.paging.PagedList
import androidx.paging.RxPagedListBuilder
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.AlertInfo
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.alert.api.NoopCloudApi
import com.dorvania.yicamera.alert.api.AlertApiImpl
import com.dorvania.yicamera.util.DateTimeUtil
import com.syvolin.base.util.PreferenceManager
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.log.AntsLog
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Arrays

class AlertRepository2 {
    companion object {

        val TAG = "AlertRepo"

        /**
         * Must be set through initAlertDao before any other call; each use dereferences it with !!
         * and throws on null, on whichever thread runs that call.
         */
        var alertDao: AlertRepository? = null

        /**
         * Newest stored alert time in seconds (the store value in ms divided by 1000), written on
         * an io thread by initAlertDao and refreshAlertTimes; syncAlerts uses it as the start of
         * an incremental sync.
         */
        var latestAlertTime: Long = 0

        /**
         * Oldest stored alert time in seconds, kept the same way as latestAlertTime; the code here
         * reads it only for logging.
         */
        var earliestAlertTime: Long = 0

        private val initialAccount = UserManager.getInstance().userInfo.userAccount

        /**
         * Number of alerts asked for per network page; a reply with at least this many counts as
         * full and triggers another page. It is separate from AlertViewModel.getPageSize(), which
         * sizes the paged lists.
         */
        var pageSize = 100
            private set

        /**
         * Returns at once. The fetch runs on the single scheduler, and each further page starts
         * from inside the previous page's subscriber, so pages are requested one after another.
         * fromtime and toTime are in seconds.
         */
        private fun syncAlertsByPage(userid: String, fromtime: Long, toTime: Long) {
            AntsLog.d(TAG, "syncByPage  fromtime: $fromtime  toTime: $toTime")
            val httpClient = HttpClientFactory.getClient(false)
            // Without a real cloud client nothing is fetched, so the sync state and the alert
            // times stay as they were.
            if (httpClient is NoopCloudApi) return
            (httpClient as AlertApiImpl)
                    .fetchAlerts(userid, fromtime, toTime, pageSize, Alert.subTypeTen)
                    .subscribeOn(Schedulers.single())
                    .observeOn(Schedulers.io())
                    .subscribe { t ->
                        AntsLog.d(TAG, "get alert from network size is ${t.size}")
                        // A full page continues backwards, ending at the oldest alert received
                        var totime = toTime
                        if (t.size > 0) {
                            val alertsSaved = t.toTypedArray<Alert>()
                            saveAlerts(*alertsSaved)
                            // Alert times are in ms while the next upper bound is in seconds, e.g.
                            // an oldest alert at 1,500,000 ms gives 1500.
                            totime = t.map { it.time }.min()!! / 1000
                        }
                        // A reply of exactly 100 still counts as full, so one more, possibly
                        // empty, page is fetched before the walk ends.
                        if (t.size >= pageSize) {
                            syncAlertsByPage(userid, fromtime, totime)
                        } else {
                            val preferenceManager = PreferenceManager.getInstance()
                            // State 1 tells the next syncAlerts that a whole walk finished, so it
                            // may start from latestAlertTime instead of from the fixed start.
                            preferenceManager.putInt("alert_sync_state", 1)
                            refreshAlertTimes()
                        }
                    }
        }

        /**
         * Runs up to two page walks, both ending at the end of today in seconds: the region's
         * today start in ms plus 86,400,000 ms, divided by 1000.
         */
        fun syncAlerts() {
            val subscribedUids = mutableListOf<String>()
            val ownUids = mutableListOf<String>()
            // Smallest wifiType among devices with shareStatus 1. It stays Int.MAX_VALUE when
            // there is no such device, and then the first walk runs only if the stored sync time
            // exceeds Int.MAX_VALUE.
            var earliesetUnsubUploadTime = Int.MAX_VALUE
            DeviceManager.getInstance().getAllDevicesWithShared().forEach({
                if (it.isFavorite && it.isConnectable) {
                    subscribedUids.add(it.uid)
                }
                if (it.shareStatus == 1) {
                    ownUids.add(it.uid)
                    earliesetUnsubUploadTime = kotlin.math.min(earliesetUnsubUploadTime, it.wifiType)
                }
            })
            var fromtime = Alert.subTypeNineteen / 1000
            // Seconds; when nothing is stored yet it defaults to now.
            val lastAlertSyncTime = PreferenceManager.getInstance().getLong("last_alert_sync_time", System.currentTimeMillis() / 1000)
            if (lastAlertSyncTime > earliesetUnsubUploadTime) {
                val userAccount = UserManager.getInstance().userInfo.userAccount
                syncAlertsByPage(userAccount, fromtime, (DateTimeUtil.getRegionTodayStart() + 24 * 60 * 60 * 1000) / 1000)
                // Stored right after the walk is started, not when it ends, since syncAlertsByPage
                // returns before any page arrives.
                PreferenceManager.getInstance().putLong("last_alert_sync_time", System.currentTimeMillis() / 1000)
            }

            AntsLog.d(TAG, "syncAlert  latestalertime: $latestAlertTime")
            AntsLog.d(TAG, "syncAlert  earlistalerttime: $earliestAlertTime")
            val syncState = PreferenceManager.getInstance().getInt("alert_sync_state", 0)
            // Nonzero only after an earlier walk reached a short page, so an unfinished walk makes
            // this call start again from the fixed start.
            if (syncState != 0) {
                fromtime = latestAlertTime
                AntsLog.d(TAG, "syncAlert changed fromtime: $fromtime")
            } else {
                AntsLog.d(TAG, "syncAlert fromtime: $fromtime")
            }
            // Reset before starting, so the state reads 1 again only if this walk reaches its last
            // page.
            PreferenceManager.getInstance().putInt("alert_sync_state", 0)
            val userAccount = UserManager.getInstance().userInfo.userAccount
            syncAlertsByPage(userAccount, fromtime, (DateTimeUtil.getRegionTodayStart() + 24 * 60 * 60 * 1000) / 1000)
        }

        /**
         * Fetches a fresh copy of one alert, carries over extra and sequence from the passed
         * alert, recomputes its state and queues it for storing before emitting it.
         */
        fun updateAlert(alert: Alert): Observable<Alert> {
            val httpClient = HttpClientFactory.getClient(false)
            return (httpClient as AlertApiImpl)
                    .refreshAlert(alert, Alert.subTypeTen)
                    .map {
                        it.extra = alert.extra
                        it.sequence = alert.sequence
                        it.updateState()
                        insertAlerts(arrayOf(it))
                        return@map it
                    }
        }

        /**
         * Calls the store's saveAlerts, while saveAlerts below calls the store's updateAlerts;
         * both return before the write happens.
         */
        fun insertAlerts(alerts: Array<Alert>) {
            Schedulers.io().scheduleDirect { alertDao!!.saveAlerts(alerts) }
        }

        /**
         * The store reports ms, but the fields keep seconds; both values are read in one queued io
         * task.
         */
        fun refreshAlertTimes() {
            Schedulers.io().scheduleDirect {
                latestAlertTime = alertDao!!.getLatestTime() / 1000
                earliestAlertTime = alertDao!!.getOldestTime() / 1000
            }
        }

        fun saveAlerts(vararg alerts: Alert) {
            Schedulers.io().scheduleDirect {
                alertDao!!.updateAlerts(arrayOf(*alerts))
            }
        }

        /**
         * Queues the store delete and returns at once; time is passed to the store unchanged.
         */
        fun deleteAlertsBefore(time: Long) {
            AntsLog.d(TAG, "deleteAlertByTime: ")
            Schedulers.io().scheduleDirect {
                AntsLog.d(TAG, "deleteAlertByTime: $time")
                alertDao!!.deleteAlertsBefore(time)
            }
        }

        /**
         * Marks the alerts read in the store right away and returns the upload of the same alerts
         * for the current account. The local change does not wait for, or depend on, the upload
         * result.
         */
        fun deleteAlerts(alerts: Array<Alert>): Single<Boolean> {
            Schedulers.io().scheduleDirect {
                alertDao!!.markAlertsRead(alerts)
            }
            val httpClient = HttpClientFactory.getClient(false)
            return (httpClient as AlertApiImpl).uploadAlerts(UserManager.getInstance().userInfo.userAccount, alerts.toList())
        }

        /**
         * Each entry marks its uid, did and time group read, all within one queued task.
         */
        fun deleteAlertsByUid(result: List<AlertInfo>) {
            AntsLog.d(TAG, "deleteAlertByDeviceUID: ")
            Schedulers.io().scheduleDirect {
                result.forEach {
                    alertDao!!.markAllRead(it.uid, it.did, it.time)
                }
            }
        }

        fun clearAlerts() {
            // Only latestAlertTime is reset, and at once, so an incremental syncAlerts would start
            // from 0; earliestAlertTime keeps its value.
            latestAlertTime = 0
            Schedulers.io().scheduleDirect {
                alertDao!!.clearAlerts()
            }
        }

        /**
         * The store is assigned before the time load is queued, so the queued task and any later
         * call see it.
         */
        fun initAlertDao(dao: AlertRepository) {
            alertDao = dao
            Schedulers.io().scheduleDirect {
                AntsLog.d(TAG, "update latestalerttime and earlistalerttime ")
                latestAlertTime = alertDao!!.getLatestTime() / 1000
                earliestAlertTime = alertDao!!.getOldestTime() / 1000
                AntsLog.d(TAG, "update  latestalertime: $latestAlertTime")
                AntsLog.d(TAG, "update  earlistalerttime: $earliestAlertTime")
            }
        }

        /**
         * fromtime and totime come in ms. The network walk gets them in seconds, while the paged
         * query gets them unchanged. size and w102List go only to the store query.
         */
        fun getAlerts(
            userid: String,
            size: Long,
            w102List: Array<String>,
            hasMore: Boolean,
            did: Array<String>,
            fromtime: Long,
            totime: Long,
            categories: IntArray
        ): Observable<PagedList<Alert>> {
            AntsLog.d(
                TAG,
                "getAlert: userid: $userid fromtime: $fromtime  totime: $totime did: ${Arrays.toString(
                    did
                )} categories: ${Arrays.toString(categories)}"
            )

            if (hasMore) {
                var mFromtime = fromtime / 1000
                AntsLog.d(TAG, "getAlert latestalertime: $latestAlertTime")
                // Runs on the caller's thread. The value from countAlerts, in seconds, replaces
                // the start when it is at least as late. For example, fromtime 1,000,000 ms gives
                // 1000, and a store value of 1,500,000 moves the start to 1500.
                val latestTime = alertDao!!.countAlerts(did) / 1000
                if (latestTime >= mFromtime)
                    mFromtime = latestTime
                AntsLog.d(TAG, "getAlert fromtime: $mFromtime")
                syncAlertsByPage(userid, mFromtime, totime / 1000)
            }
            // Returned at once, without waiting for the walk started above.
            return buildAlertPagedList(userid, size, w102List, did, fromtime, totime, categories)
        }

        /**
         * Same flow as getAlerts, but the paged list is filtered only by did, time range and
         * categories.
         */
        fun getAlertsByDevices(
            userid: String,
            hasMore: Boolean,
            did: Array<String>,
            fromtime: Long,
            totime: Long,
            categories: IntArray
        ): Observable<PagedList<Alert>> {
            AntsLog.d(
                TAG,
                "getAlert: userid: $userid fromtime: $fromtime  totime: $totime did: ${Arrays.toString(
                    did
                )} categories: ${Arrays.toString(categories)}"
            )

            if (hasMore) {
                var mFromtime = fromtime / 1000
                AntsLog.d(TAG, "getAlert latestalertime: $latestAlertTime")
                val latestTime = alertDao!!.countAlerts(did) / 1000
                if (latestTime >= mFromtime)
                    mFromtime = latestTime
                AntsLog.d(TAG, "getAlert fromtime: $mFromtime")
                syncAlertsByPage(userid, mFromtime, totime / 1000)
            }
            return buildAlertPagedListByDevice(userid, did, fromtime, totime, categories)
        }

        private fun buildAlertPagedList(
            userId: String,
            size: Long,
            w102List: Array<String>,
            did: Array<String>,
            fromtime: Long,
            totime: Long,
            categories: IntArray
        ): Observable<PagedList<Alert>> {
            // An empty category array means no category filter, so the ForUser query is used
            // instead of one filtered by categories.
            if (categories.isEmpty()) {
                val factory =
                    alertDao!!.pageAlertsByWhitelistForUser(userId, size, w102List, did, fromtime, totime)
                return RxPagedListBuilder(factory, AlertViewModel.getPageSize()).buildObservable()
            }
            val factory =
                alertDao!!.pageAlertsByWhitelist(userId, size, w102List, did, fromtime, totime, categories)
            return RxPagedListBuilder(factory, AlertViewModel.getPageSize()).buildObservable()
        }

        /**
         * Same choice as buildAlertPagedList, by empty categories, for the device-only queries.
         */
        private fun buildAlertPagedListByDevice(userId: String, did: Array<String>, fromtime: Long, totime: Long, categories: IntArray): Observable<PagedList<Alert>> {
            if (categories.isEmpty()) {
                val factory = alertDao!!.pageAlertsForUser(userId, did, fromtime, totime)
                return RxPagedListBuilder(factory, AlertViewModel.getPageSize()).buildObservable()
            }
            val factory = alertDao!!.pageAlerts(userId, did, fromtime, totime, categories)
            return RxPagedListBuilder(factory, AlertViewModel.getPageSize()).buildObservable()
        }

        /**
         * Fetches up to 1000 alerts for the user over the range in seconds, then answers from the
         * store for the single did over the range in ms. A network error becomes an empty list, so
         * the store query still runs and returns what is already stored.
         */
        fun fetchAlertList(userid: String, did: String, fromtime: Long, totime: Long): Observable<List<Alert>> {
            val httpClient = HttpClientFactory.getClient(false)
            return (httpClient as AlertApiImpl).fetchAlerts(userid, fromtime / 1000, totime / 1000, 1000, Alert.subTypeTen)
                .subscribeOn(Schedulers.io())
                .onErrorReturnItem(emptyList())
                .observeOn(Schedulers.io())
                .map {
                        AntsLog.d(TAG, " loadAlertListByDevice map in thread ${Thread.currentThread().name}")
                        if (it.size > 0) {
                            saveAlerts(*it.toTypedArray())
                            refreshAlertTimes()
                        }
                        return@map alertDao!!.queryAlertsForUser(userid, arrayOf(did), fromtime, totime)
                    }
                .subscribeOn(Schedulers.io())
        }

        /**
         * Same fetch as fetchAlertList, but emits the network list itself after queuing it for
         * storing; on error it emits an empty list.
         */
        fun fetchAlertListNoCache(userid: String, did: String, fromtime: Long, totime: Long): Observable<List<Alert>> {
            val httpClient = HttpClientFactory.getClient(false)
            return (httpClient as AlertApiImpl).fetchAlerts(userid, fromtime / 1000, totime / 1000, 1000, Alert.subTypeTen)
                .subscribeOn(Schedulers.io())
                .onErrorReturnItem(emptyList())
                .observeOn(Schedulers.io())
                .map {
                        AntsLog.d("FaceUnTaggedListFragment", "------loadAlertListByDevice----- t.size = ${it.size}")
                        AntsLog.d(TAG, " loadAlertListByDevice map in thread ${Thread.currentThread().name}")
                        if (it.size > 0) {
                            saveAlerts(*it.toTypedArray())
                            refreshAlertTimes()
                        }
                        return@map it
                    }
        }

        /**
         * Reads the store once per subscription on the io scheduler and emits the list for those
         * dids, ms range and categories.
         */
        fun queryAlertsByCategory(userid: String, did: Array<String>, fromtime: Long, totime: Long, categories: IntArray): Observable<List<Alert>> {
            return Observable.create<List<Alert>> { emitter ->
                emitter.onNext(alertDao!!.queryAlerts(userid, did, fromtime, totime, categories))
            }
                .subscribeOn(Schedulers.io())
        }

        /**
         * Same as queryAlertsByCategory without a category filter.
         */
        fun queryAlertsByDevices(userid: String, dids: Array<String>, fromtime: Long, totime: Long): Observable<List<Alert>> {
            return Observable.create<List<Alert>> { emitter ->
                emitter.onNext(alertDao!!.queryAlertsForUser(userid, dids, fromtime, totime))
            }
                .subscribeOn(Schedulers.io())
        }

        /**
         * Returns the uids to show for the given dids. A two-bit mask picks the store query: bit 1
         * comes from the did test, and bit 0 is set when categories is not empty. For example, a
         * true did test with categories [1] gives 2 or 1 = 3.
         */
        fun queryAlertDeviceUids(did: Array<String>, categories: IntArray): Single<List<String>> {
            // Infix shl and or share one precedence and run left to right, so this reads as
            // (didBit shl 1) or categoryBit.
            val queryType =
                (if (!did.equals("")) 1 else 0) shl 1 or (if (categories.isEmpty()) 0 else 1)
            AntsLog.d(TAG, " did is ${Arrays.toString(did)} categories is ${Arrays.toString(categories)}")
            AntsLog.d(TAG, "query number is $queryType")
            val allowedUids = mutableListOf<String>()
            val didToQuery = did.toMutableList()
            // Without a cloud service, guests move every device to the allowed list,
            // other users only the devices whose reserve days value is 1
            if (!CloudManager.getInstance().isHasService()) {
                // The branch depends on hasSmartService. When it is true, every did is moved;
                // otherwise only dids of known devices whose alertReserveDays equals 1 are moved.
                if (UserManager.getInstance().userInfo.hasSmartService()) {
                    allowedUids.addAll(didToQuery)
                    didToQuery.clear()
                } else {
                    val iterator = didToQuery.iterator()
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the list is being walked.
                    while (iterator.hasNext()) {
                        val uid = iterator.next()
                        val device = DeviceManager.getInstance().getDeviceByUid(uid)
                        if (device != null && device.alertReserveDays == 1) {
                            allowedUids.add(uid)
                            iterator.remove()
                        }
                    }
                }
            }

            // Milliseconds, unlike the second-based times used for the network sync.
            val currentTimestamp = System.currentTimeMillis()
            // Default for mask 0, which no when branch covers: the unread count over the allowed
            // uids only.
            var result = alertDao!!.observeUnreadCount(allowedUids.toTypedArray(), currentTimestamp)
            when (queryType) {
                1 ->
                    result = alertDao!!.observeUidsByCategory(
                        didToQuery.toTypedArray(),
                        categories,
                        allowedUids.toTypedArray(),
                        currentTimestamp
                    )
                // Mask 2: the did bit is set and there are no categories, so no category filter
                // applies.
                2 ->
                    result = alertDao!!.observeUidsForUser(
                        didToQuery.toTypedArray(),
                        allowedUids.toTypedArray(),
                        currentTimestamp
                    )
                3 ->
                    result = alertDao!!.observeUidsByCategoryForUser(
                        didToQuery.toTypedArray(),
                        categories,
                        allowedUids.toTypedArray(),
                        currentTimestamp
                    )
            }
            return result.subscribeOn(Schedulers.io())
        }
    }
}
