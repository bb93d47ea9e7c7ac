/*
 * Loads cloud alert images for a device over a time window, merging rows cached in
 * CloudImageDbManager with alert lists from CloudModuleManager.cloudService and renewing image
 * links whose URLs have expired. loadCloudImages is the core path: it queries the database,
 * optionally merges a filtered server list, then hands non-empty results to updateExpiredUrls,
 * which may re-download links and re-read the database before answering. loadCloudImagesForDays
 * runs two branches per day (a cached/local branch and a server alert branch), records each
 * outcome in a shared two-slot status array, and lets handleCloudImageInfo collect results into
 * imageMap. The callback fires only once every day's slot in completionTracker is filled. Server
 * image records are converted the same way in fetchImagesFromServer and updateExpiredUrls,
 * deriving the creation time, expiry, grouping header and a 16-character password.
 */
package com.syvolin.cloud.newCloud.download

import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.log.AppLogger
import com.syvolin.base.util.DateUtils2
import com.syvolin.cloud.newCloud.CloudManager as CloudModuleManager
import com.syvolin.cloud.newCloud.bean.CloudImageInfo
import com.syvolin.cloud.newCloud.bean.CloudImageInfoObject
import com.syvolin.cloud.newCloud.bean.CloudVideoDay
import com.syvolin.cloud.newCloud.util.LoadCallback
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Calendar

/**
 * userDataSource supplies the notification flag passed to DateUtils2.parseMarkedDate;
 * deviceDataSource resolves devices for the AI-index feature check and for alert filtering.
 */
class CloudImageManager(
    val userDataSource: UserSettings,
    private val deviceDataSource: DeviceManager
) {
    val tag = "CloudImageManager"
    /**
     * Collects results for the days of the latest loadCloudImagesForDays call, keyed by createTime
     * in milliseconds, so a later put at the same millisecond replaces the earlier image; that
     * call clears it before starting.
     */
    val imageMap = HashMap<Long, CloudImageInfo>()

    fun getCloudImagesForDay(
        videoDayList: List<CloudVideoDay>,
        deviceUid: String,
        pincode: String,
        dayStartTimeSec: Long,
        callback: LoadCallback<List<CloudImageInfo>>
    ) {
        // Covers one 86400-second day from dayStartTimeSec, with no row limit (-1) and isSynced
        // true, so cached rows are merged with the server alert list.
        loadCloudImages(
            videoDayList,
            deviceUid,
            pincode,
            dayStartTimeSec,
            dayStartTimeSec + 86400,
            false,
            -1,
            true,
            callback
        )
    }

    fun getCloudImages(
        videoDayList: List<CloudVideoDay>,
        deviceUid: String,
        pincode: String,
        startTimeSec: Long,
        endTimeSec: Long,
        limit:Int,
        callback: LoadCallback<List<CloudImageInfo>>
    ) {
        // limit fills loadCloudImages' expiration slot, which goes straight to queryCloudImageList
        // as its fourth argument.
        loadCloudImages(
            videoDayList,
            deviceUid,
            pincode,
            startTimeSec,
            endTimeSec,
            false,
            limit,
            true,
            callback
        )
    }

    fun loadCloudImagesForDays(
        videoDayList: List<CloudVideoDay>,
        deviceUid: String,
        pincode: String,
        startTimeSec: Long,
        dayCount: Int,
        onlyFetchNewer: Boolean,
        callback: LoadCallback<List<CloudImageInfo>>
    ) {
        // A negative dayCount returns without calling callback; a dayCount of 0 runs no loop, so
        // callback is not called then either.
        if (dayCount < 0) {
            return
        }
        val shouldFetchFromServer = onlyFetchNewer
        val device = deviceDataSource.findDevice(deviceUid)
        val supportsCloudVideoAiIndex = device?.supportsFeature(DeviceFeature.cloudVideoAiIndexSupport) ?: false
        // Dividing by 1000 turns the newest cached createTime into seconds, so it can be compared
        // with dayEndSec; with no cache the -1 sentinel becomes 0 under integer division, which is
        // never greater than a positive day end.
        val latestLocalTimeMs = getLatestCreateTime(deviceUid) / 1000
        imageMap.clear()
        // One slot per day; handleCloudImageInfo sets a day's slot once both of that day's
        // branches have reported, and results are delivered only when no slot is still null.
        val completionTracker = arrayOfNulls<Int>(dayCount)

        for (dayIndex in 0 until dayCount) {
            // Example: startTimeSec 1,700,000,000 and dayIndex 2 give the window 1,700,172,800 to
            // 1,700,259,200 seconds.
            val dayStartSec = startTimeSec + (86400L * dayIndex)
            val dayEndSec = dayStartSec + 86400
            // Slot 0 tracks the local branch and slot 1 the server alert branch, using
            // handleCloudImageInfo's codes; the array is shared by both callbacks, so whichever
            // branch finishes second passes both final values.
            val syncStatus = intArrayOf(1, 0)
            val localImages = ArrayList<CloudImageInfo>()
            val serverAlertImages = ArrayList<CloudImageInfo>()

            // Both slots are pending before either branch runs, so the first branch to report
            // cannot complete the day alone.
            syncStatus[0] = 0
            if (supportsCloudVideoAiIndex) {
                // When the newest cached image is later than this day's end, the cache is treated
                // as covering the day: it is read from the database only when fetching is on, and
                // otherwise the local branch succeeds with no images.
                if (latestLocalTimeMs > dayEndSec) {
                    if (shouldFetchFromServer) {
                        loadCloudImages(
                            videoDayList,
                            deviceUid,
                            pincode,
                            dayStartSec,
                            dayEndSec,
                            false,
                            -1,
                            false,
                            object : LoadCallback<List<CloudImageInfo>> {
                                override fun onSuccess(data: List<CloudImageInfo>) {
                                    syncStatus[0] = 2
                                    localImages.addAll(data)
                                    handleCloudImageInfo(
                                        videoDayList,
                                        localImages,
                                        serverAlertImages,
                                        syncStatus[0],
                                        syncStatus[1],
                                        shouldFetchFromServer,
                                        callback,
                                        dayIndex,
                                        completionTracker
                                    )
                                }

                                override fun onFailure() {
                                    syncStatus[0] = 1
                                    handleCloudImageInfo(
                                        videoDayList,
                                        localImages,
                                        serverAlertImages,
                                        syncStatus[0],
                                        syncStatus[1],
                                        shouldFetchFromServer,
                                        callback,
                                        dayIndex,
                                        completionTracker
                                    )
                                }
                            })
                    } else {
                        syncStatus[0] = 2
                        handleCloudImageInfo(
                            videoDayList,
                            localImages,
                            serverAlertImages,
                            syncStatus[0],
                            syncStatus[1],
                            shouldFetchFromServer,
                            callback,
                            dayIndex,
                            completionTracker
                        )
                    }
                } else {
                    // Otherwise the day is first synced from the server into the database, then
                    // re-read from the database if fetching is on.
                    fetchAndCheckImages(
                        videoDayList,
                        deviceUid,
                        pincode,
                        dayStartSec,
                        dayEndSec,
                        shouldFetchFromServer,
                        object : LoadCallback<List<CloudImageInfo>> {
                            override fun onSuccess(data: List<CloudImageInfo>) {
                                syncStatus[0] = 2
                                localImages.addAll(data)
                                handleCloudImageInfo(
                                    videoDayList,
                                    localImages,
                                    serverAlertImages,
                                    syncStatus[0],
                                    syncStatus[1],
                                    shouldFetchFromServer,
                                    callback,
                                    dayIndex,
                                    completionTracker
                                )
                            }

                            override fun onFailure() {
                                syncStatus[0] = 1
                                handleCloudImageInfo(
                                    videoDayList,
                                    localImages,
                                    serverAlertImages,
                                    syncStatus[0],
                                    syncStatus[1],
                                    shouldFetchFromServer,
                                    callback,
                                    dayIndex,
                                    completionTracker
                                )
                            }
                        })
                }
            } else {
                // Devices without the AI-index feature skip the local branch and mark it
                // successful with no images.
                syncStatus[0] = 2
                handleCloudImageInfo(
                    videoDayList,
                    localImages,
                    serverAlertImages,
                    syncStatus[0],
                    syncStatus[1],
                    shouldFetchFromServer,
                    callback,
                    dayIndex,
                    completionTracker
                )
            }

                // The alert branch runs for every day whatever the local branch chose; if
                // cloudService is null the safe call is skipped and syncStatus[1] stays 0 for this
                // day.
                if (shouldFetchFromServer) {
                    val dayList = listOf(1, 2, 3, 4, 5, 6, 9, 10, 11, 12, 20, 23, 24, 27, 28, 29, 30)
                    CloudModuleManager.cloudService?.queryImageList(
                        deviceUid,
                        startTime = dayStartSec,
                        endTime = dayEndSec,
                        markers = dayList,
                        callback = object : LoadCallback<List<CloudImageInfo>> {
                            override fun onSuccess(data: List<CloudImageInfo>) {
                                syncStatus[1] = 2
                                serverAlertImages.addAll(filterAlertImages(data, videoDayList))
                                handleCloudImageInfo(
                                    videoDayList,
                                    localImages,
                                    serverAlertImages,
                                    syncStatus[0],
                                    syncStatus[1],
                                    shouldFetchFromServer,
                                    callback,
                                    dayIndex,
                                    completionTracker
                                )
                            }

                            override fun onFailure() {
                                syncStatus[1] = 1
                                handleCloudImageInfo(
                                    videoDayList,
                                    localImages,
                                    serverAlertImages,
                                    syncStatus[0],
                                    syncStatus[1],
                                    shouldFetchFromServer,
                                    callback,
                                    dayIndex,
                                    completionTracker
                                )
                            }
                        })
                } else {
                    // With fetching off the alert branch reports success at once with no alerts.
                    syncStatus[1] = 2
                    handleCloudImageInfo(
                        videoDayList,
                        localImages,
                        serverAlertImages,
                        syncStatus[0],
                        syncStatus[1],
                        shouldFetchFromServer,
                        callback,
                        dayIndex,
                        completionTracker
                    )
                }
        }
    }

    // 同步状态: 0 未完成, 1 失败, 2 成功
    private fun handleCloudImageInfo(
        videoDayList: List<CloudVideoDay>,
        localImages: List<CloudImageInfo>,
        serverAlertImages: List<CloudImageInfo>,
        syncStatusLocal: Int,
        syncStatusAlert: Int,
        onlyFetchNewer: Boolean,
        callback: LoadCallback<List<CloudImageInfo>>,
        dayIndex: Int,
        completionTracker: Array<Int?>
    ) {
        // Status values arrive as copies taken when the calling branch finished, so the call that
        // sees neither value at 0 is the second one for the day.
        AppLogger.debugWithTag(tag, "handleCloudImageInfo isSynced1:$syncStatusLocal,isSynced2:$syncStatusAlert")
        if (syncStatusLocal == 0 || syncStatusAlert == 0) {
            return
        }

        // The day fails only when both branches failed; a single failure still lets the other
        // branch's images through.
        if (syncStatusLocal == 1 && syncStatusAlert == 1) {
            callback.onFailure()
            return
        }

        // Images are merged into imageMap only when onlyFetchNewer is true.
        if (onlyFetchNewer) {
            for (imageInfo in serverAlertImages) {
                var shouldAdd = false
                // If videoDayList is in ascending timeStamp order, the reversed scan stops at the
                // latest day starting at or before the image (timeStamp is seconds, createTime
                // milliseconds); shouldAdd is true when that day has no video, and the alert is
                // then skipped.
                for (videoDay in videoDayList.asReversed()) {
                    if (imageInfo.createTime >= videoDay.timeStamp * 1000) {
                        shouldAdd = !videoDay.isHasVideo
                        break
                    }
                }
                if (shouldAdd) {
                    AppLogger.debugWithTag(tag, "no cloud, ignore alert")
                } else {
                    imageMap[imageInfo.createTime] = imageInfo
                }
            }
            // Local images go in after alerts, so a local image replaces an alert with the same
            // createTime.
            for (imageInfo in localImages) {
                imageMap[imageInfo.createTime] = imageInfo
            }
        }

        // Marking this day's slot comes before the scan, so the last day to finish sees every slot
        // filled.
        completionTracker[dayIndex] = 0
        var allDataReceived = true
        for (status in completionTracker) {
            if (status == null) {
                allDataReceived = false
                break
            }
        }

        if (allDataReceived) {
            AppLogger.debugWithTag(tag, "handle cloud image succes")
            // The list is ordered by CloudImageInfo's own compareTo, since sort() uses natural
            // order.
            val sortedList = imageMap.values.toMutableList().apply { sort() }
            callback.onSuccess(sortedList)
        }
    }

    /**
     * Keeps or drops each server alert; the device is looked up by the image's own uid, not by the
     * caller's device.
     */
    private fun filterAlertImages(rawList: List<CloudImageInfo>, videoDayList: List<CloudVideoDay>): List<CloudImageInfo> {
        val filterList = rawList.filter {
            val device = deviceDataSource.findDevice(it.uid)
            var hasCloud = true
            // hasCloud stays true when no day starts at or before the image, so alerts older than
            // every listed day are kept by this check.
            for(cloudDay in videoDayList.asReversed()) {
                if (it.createTime >= cloudDay.timeStamp * 1000) {
                    hasCloud = cloudDay.isHasVideo
                    break
                }
            }
            if(!hasCloud) {
                AppLogger.debugWithTag(tag, "no cloud, ignore alert")
                false
            } else if (device != null && device.isRecording && CloudManager.getInstance().getDeviceCloudInfo(it.uid) != null && CloudManager.getInstance().getDeviceCloudInfo(it.uid)!!.isInService()) {
                AppLogger.debugWithTag(tag, "ignore device with cloud " + device.coverUrl)
                true
            } else {
                // Otherwise a recording device's alert older than 86,400,000 ms (24 hours) is
                // dropped; e.g. an alert created 30 hours ago is removed, while one from 5 hours
                // ago, or any alert for an unknown or non-recording device, is kept.
                if (device != null && device.isRecording && System.currentTimeMillis() - it.createTime > 86400000) {
                    AppLogger.debugWithTag(tag, "remove alert info " + it.id)
                    false
                } else {
                    true
                }
            }
        }
        return filterList
    }

    private fun fetchImagesFromServer(
        deviceUid: String,
        pincode: String,
        startTimeSec: Long,
        endTimeSec: Long,
        sessionId: Int,
        expiration: Int,
        callback: LoadCallback<Boolean>
    ) {
        val observable = CloudManager.getInstance().getCloudImageInfo(deviceUid,
            0L, startTimeSec, endTimeSec, pincode)
        // Results are observed on the Android main thread, so onNext, onError and the callback run
        // there.
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<CloudImageInfoObject>() {
            override fun onNext(cloudImageInfoObject: CloudImageInfoObject) {
                AppLogger.debugWithTag(tag, "getCloudImages response:---------------------" + cloudImageInfoObject.images?.size)
                AppLogger.debugWithTag(tag, "getCloudImages response:---------------------" + cloudImageInfoObject.iv)
                // Only a non-empty response is converted and stored, but onSuccess(true) is sent
                // either way; callers read the data back from the database.
                if (cloudImageInfoObject.images != null && cloudImageInfoObject.images.isNotEmpty()) {
                    val cloudImageInfoList = ArrayList<CloudImageInfo>()
                    for (images in cloudImageInfoObject.images) {
                        val cloudImageInfo = CloudImageInfo()
                        cloudImageInfo.uid = deviceUid
                        cloudImageInfo.dateIndex = 0
                        cloudImageInfo.type = images.type
                        cloudImageInfo.imageUrl = images.url
                        // createTime is parsed from the URL in milliseconds, and id joins uid and
                        // createTime, so two images of one device at the same millisecond share an
                        // id.
                        cloudImageInfo.createTime = DateUtils2.parseMarkedDate(cloudImageInfo.imageUrl, userDataSource.isNotificationEnabled)
                        cloudImageInfo.id = cloudImageInfo.uid + "_" + cloudImageInfo.createTime
                        // The 10 characters after the 8-character "Expires=" marker are parsed as
                        // a Long; the URL must have 10 digits there, or substring or toLong
                        // throws.
                        if (cloudImageInfo.imageUrl.contains("Expires=")) {
                            val tempIndex = cloudImageInfo.imageUrl.indexOf("Expires=")
                            val start = tempIndex + 8
                            val end = start + 10
                            val timestamp = cloudImageInfo.imageUrl.substring(start, end).toLong()
                            cloudImageInfo.expireTime = timestamp
                        }
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = cloudImageInfo.createTime
                        val hour = calendar[Calendar.HOUR_OF_DAY]
                        var hourType = 0
                        // Example: an image at 14:30 gives hour 14 and hourType 2, so headerId is
                        // that day's local midnight in milliseconds plus 2; the four values split
                        // the day into 6-hour blocks.
                        if (hour >= 0 && hour < 6) {
                            hourType = 0
                        } else if (hour >= 6 && hour < 12) {
                            hourType = 1
                        } else if (hour >= 12 && hour < 18) {
                            hourType = 2
                        } else if (hour >= 18 && hour < 24) {
                            hourType = 3
                        }
                        calendar[Calendar.HOUR_OF_DAY] = 0
                        calendar[Calendar.MINUTE] = 0
                        calendar[Calendar.SECOND] = 0
                        calendar[Calendar.MILLISECOND] = 0
                        cloudImageInfo.headerId = calendar.timeInMillis + hourType
                        // The server password must be at least 16 characters, or substring throws.
                        cloudImageInfo.imagePassword = images.password.substring(0, 16)
                        cloudImageInfoList.add(cloudImageInfo)
                    }
                    cloudImageInfoList.sort()
                    AppLogger.debugWithTag(tag, "getImagesFromServer success startTime:$startTimeSec" +
                                ",endTime:" + endTimeSec + ",data size:" + cloudImageInfoList.size)
                    // The converted list is only written to the database here and is not handed to
                    // the callback.
                    CloudImageDbManager.getInstance().addCloudImageList(cloudImageInfoList)
                }
                callback.onSuccess(true)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                callback.onFailure()
            }
        })
    }

    /**
     * 先从服务器同步图片，再按需从本地重新加载
     */

    private fun fetchAndCheckImages(
        videoDayList: List<CloudVideoDay>,
        deviceUid: String,
        pincode: String,
        startTime: Long,
        endTime: Long,
        isSynced: Boolean,
        callback: LoadCallback<List<CloudImageInfo>>
    ) {
        // The two -1 values fill sessionId and expiration.
        fetchImagesFromServer(deviceUid, pincode, startTime, endTime, -1, -1, object : LoadCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                // isSynced decides whether the freshly synced day is read back from the database;
                // without it the caller gets an empty list.
                if (isSynced) {
                    loadCloudImages(
                        videoDayList,
                        deviceUid,
                        pincode,
                        startTime,
                        endTime,
                        false,
                        -1,
                        false,
                        callback
                    )
                } else {
                    callback.onSuccess(ArrayList())
                }
            }

            override fun onFailure() {
                if (isSynced) {
                    // A failed server sync still falls back to whatever the database already holds
                    // for the window.
                    loadCloudImages(
                        videoDayList,
                        deviceUid,
                        pincode,
                        startTime,
                        endTime,
                        false,
                        -1,
                        false,
                        callback
                    )
                } else {
                    callback.onSuccess(ArrayList())
                }
            }
        })
    }

    /**
     * Returns the createTime of the single row queryCloudImageList returns for these arguments, or
     * -1 when there is none.
     */
    private fun getLatestCreateTime(uid: String): Long {
        val cloudImageList = CloudImageDbManager.getInstance().queryCloudImageList(
            uid,
            0,
            1,
            1,      // limit 参数
            false
        )

        // 如果列表不为空，返回第一条记录的创建时间，否则返回 -1
        return if (cloudImageList != null && cloudImageList.isNotEmpty()) {
            cloudImageList[0].createTime
        } else {
            -1
        }
    }

    /**
     * 消息的文件其实就是本地cache 和 实时获取服务组然后排序
     */

    private fun loadCloudImages(
        videoDayList: List<CloudVideoDay>,
        deviceUid: String,
        pincode: String,
        startTime: Long,
        endTime: Long,
        supportVideo: Boolean,
        expiration: Int,
        isSynced: Boolean,
        callback: LoadCallback<List<CloudImageInfo>>
    ) {
        // Window bounds arrive in seconds while the database stores milliseconds, e.g.
        // 1,700,000,000 becomes 1,700,000,000,000.
        val actualStartTime = startTime * 1000
        val actualEndTime = endTime * 1000
        val cloudImageList = CloudImageDbManager.getInstance().queryCloudImageList(deviceUid, actualStartTime, actualEndTime, expiration, supportVideo)
        // isSynced true merges the server alert list into the cached rows; false answers from the
        // database alone.
        if (isSynced) {
            val cloudService = CloudModuleManager.cloudService
            // If cloudService is null the safe call is skipped and callback is not invoked. This
            // marker list differs from the one in loadCloudImagesForDays by also holding 21 and
            // 22.
            cloudService?.queryImageList(deviceUid, startTime , endTime , listOf(1, 2, 3, 4, 5, 6,  9, 10, 11, 12, 20, 21, 22, 23, 24, 27, 28, 29, 30), callback =  object :LoadCallback<List<CloudImageInfo>>{
                override fun onSuccess(data: List<CloudImageInfo>) {
                    val filterList = filterAlertImages(data, videoDayList)
                    // Server alerts go in first and cached rows second, so a cached row replaces a
                    // server alert with the same createTime.
                    val map = HashMap<Long, CloudImageInfo>()
                    filterList.forEach {
                        map[it.createTime] = it
                    }
                    cloudImageList.forEach {
                        map[it.createTime] = it
                    }

                    val imageInfoList = map.values.toMutableList()
                    imageInfoList.sort()
                    // updateExpiredUrls reads first() and last(), which throw on an empty list, so
                    // an empty result is returned directly.
                    if (imageInfoList.size > 0) {
                        updateExpiredUrls(
                            deviceUid,
                            pincode,
                            imageInfoList,
                            actualStartTime,
                            actualEndTime,
                            -1,
                            -1,
                            supportVideo,
                            callback
                        )
                    } else {
                        callback.onSuccess(imageInfoList)
                    }
                }
                override fun onFailure() {
                    callback.onFailure()
                }
            })
        } else {
            if (cloudImageList.size > 0) {
                updateExpiredUrls(
                    deviceUid,
                    pincode,
                    cloudImageList,
                    actualStartTime,
                    actualEndTime,
                    -1,
                    -1,
                    supportVideo,
                    callback
                )
            } else {
                callback.onSuccess(cloudImageList)
            }
        }
    }

    /**
     * 更新过期的图片访问链接
     */
    private fun updateExpiredUrls(
        deviceUid: String,
        pincode: String,
        imageInfoList: MutableList<CloudImageInfo>,
        actualStartTime: Long,
        actualEndTime: Long,
        month: Int,
        year: Int,
        supportVideo: Boolean,
        callback: LoadCallback<List<CloudImageInfo>>
    ) {
        // Only the two ends of the list are checked for expiry; entries in between are not
        // checked.
        val firstInfo = imageInfoList.first()
        val lastInfo = imageInfoList.last()
        if (firstInfo.isExpire() || lastInfo.isExpire()) {
            AppLogger.debugWithTag(tag, "updateCloudImageUrlFromServer lastInfo isExpire")
            var endTimeMs = lastInfo.createTime
            var startTimeMs = firstInfo.createTime
            // After the swap, startTimeMs holds the later time. The seconds derived from them are
            // the range whose links are renewed.
            if (endTimeMs > startTimeMs) {
                val temp = startTimeMs
                startTimeMs = endTimeMs
                endTimeMs = temp
            }
            val startTimeSec = endTimeMs / 1000
            val endTimeSec = startTimeMs / 1000 + 60 * 60 * 24
            // One day past the current time in seconds is passed as the second argument, where
            // fetchImagesFromServer passes 0L.
            val currentTimeSec = System.currentTimeMillis() / 1000 + 60 * 60 * 24
            AppLogger.debugWithTag(tag, "updateStartTime:$startTimeSec,updateEndTime:$endTimeSec")
            // Unlike fetchImagesFromServer there is no observeOn here, so onNext and the callback
            // run on whatever thread this observable emits on.
            CloudManager.getInstance().getCloudImageInfo(deviceUid, currentTimeSec, startTimeSec, endTimeSec, pincode).subscribe(object : BaseObserver<CloudImageInfoObject>() {
                override fun onNext(cloudImageInfoObject: CloudImageInfoObject) {
                    if (cloudImageInfoObject.images != null && cloudImageInfoObject.images.size > 0) {
                        val cloudImageInfoList = ArrayList<CloudImageInfo>()
                        for (images in cloudImageInfoObject.images) {
                            val cloudImageInfo = CloudImageInfo()
                            cloudImageInfo.uid = deviceUid
                            cloudImageInfo.dateIndex = 0
                            cloudImageInfo.type = images.type
                            cloudImageInfo.imageUrl = images.url
                            // Conversion mirrors fetchImagesFromServer: the same createTime
                            // parsing, the Expires digits, the 6-hour headerId blocks and the
                            // 16-character password rule.
                            cloudImageInfo.createTime = DateUtils2.parseMarkedDate(cloudImageInfo.imageUrl, userDataSource.isNotificationEnabled)
                            cloudImageInfo.id = cloudImageInfo.uid + "_" + cloudImageInfo.createTime
                            if (cloudImageInfo.imageUrl.contains("Expires=")) {
                                val tempIndex = cloudImageInfo.imageUrl.indexOf("Expires=")
                                val start = tempIndex + 8
                                val end = start + 10
                                val timestamp = cloudImageInfo.imageUrl.substring(start, end).toLong()
                                cloudImageInfo.expireTime = timestamp
                            }
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = cloudImageInfo.createTime
                            val hour = calendar[Calendar.HOUR_OF_DAY]
                            var hourType = 0
                            if (hour >= 0 && hour < 6) {
                                hourType = 0
                            } else if (hour >= 6 && hour < 12) {
                                hourType = 1
                            } else if (hour >= 12 && hour < 18) {
                                hourType = 2
                            } else if (hour >= 18 && hour < 24) {
                                hourType = 3
                            }
                            calendar[Calendar.HOUR_OF_DAY] = 0
                            calendar[Calendar.MINUTE] = 0
                            calendar[Calendar.SECOND] = 0
                            calendar[Calendar.MILLISECOND] = 0
                            cloudImageInfo.headerId = calendar.timeInMillis + hourType
                            cloudImageInfo.imagePassword = images.password.substring(0, 16)
                            cloudImageInfoList.add(cloudImageInfo)
                        }
                        cloudImageInfoList.sort()
                        // Refreshed rows are written with updateCloudImageList, then the original
                        // millisecond window is read back with no limit, so the callback gets
                        // database rows rather than the in-memory list.
                        CloudImageDbManager.getInstance().updateCloudImageList(cloudImageInfoList)
                        val refreshedList = CloudImageDbManager.getInstance().queryCloudImageList(deviceUid, actualStartTime, actualEndTime, -1, supportVideo)
                        callback.onSuccess(refreshedList)
                    } else {
                        // An empty renewal response returns the list as it was, links included.
                        callback.onSuccess(imageInfoList)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    callback.onFailure()
                }
            })
        } else {
            callback.onSuccess(imageInfoList)
        }
    }

    fun hasCachedImages(deviceUid: String, startTime: Long, endTime: Long): Boolean {
        // Delegates to CloudImageDbManager.deleteCloudImageList with the same three arguments and
        // returns its Boolean result.
        return CloudImageDbManager.getInstance().deleteCloudImageList(deviceUid, startTime, endTime)
    }

    fun isCacheAvailable(): Boolean {
        // Returns the Boolean result of CloudImageDbManager.removeAllCloudImage.
        return CloudImageDbManager.getInstance().removeAllCloudImage()
    }


}
