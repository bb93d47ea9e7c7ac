/*
 * Keeps one in-memory set of the user's devices, indexed by uid and split into a normal list and a
 * shared list, and answers questions about it. Device lists come from two places. The database
 * observer started in init installs every list the database emits. getMyDeviceList parses the
 * cloud response, merges it into the cached objects, installs it through setDeviceList and writes
 * it back. Most other public methods wrap a CloudApi call in an Rx chain that parses on io and
 * delivers on the main thread, often patching cached DeviceInfo objects found by uid. TNP
 * credentials cached in preferences start the PPPP library, and queueSyncDevice drains a
 * per-device sync queue on its own handler thread.
 */
package com.dorvania.yicamera.db

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils

import com.dorvania.yicamera.AntsApplication
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.base.CameraManagerProxy
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.AlertSwitchInfo
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.ServerDeviceInfo
import com.dorvania.yicamera.bean.ServerDeviceInfoPeopleStatistics
import com.dorvania.yicamera.bean.ServerDeviceInfoPowerSchedule
import com.dorvania.yicamera.bean.StringPairRecord
import com.dorvania.yicamera.bean.VideoRecordConfig
import com.dorvania.yicamera.callback.CloudApi
import com.dorvania.yicamera.config.RegionFlags
import com.dorvania.yicamera.room.AppDataBase
import com.dorvania.yicamera.util.CommonUtils
import com.dorvania.yicamera.util.DateTimeUtil
import com.p2p.pppp_api.PPPP_APIs
import com.syvolin.base.http.Response
import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.base.AppEventBus
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.model.EventFactory
import com.syvolin.base.util.PreferenceManager
import com.syvolin.camera.sdk.AntsCameraTnp
import com.syvolin.camera.sdk.CameraCommandHelper
import com.syvolin.camera.sdk.P2PDevice
import com.syvolin.log.AntsLog

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Collections
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton: the private constructor is reached only through SingletonHolder, so building the
 * instance also runs the init block that subscribes to the database.
 */
class DeviceManager private constructor() {

    /**
     * Result of getDeviceStatusSummary. Every flag starts false and becomes true once any device
     * meets the matching condition there, so an empty device set yields an all-false summary.
     */
    class DeviceStatusSummary {
        @JvmField var hasSpecialFlag = false
        @JvmField var hasHumanDetection = false
        @JvmField var hasFaceDetection = false
        @JvmField var hasBabyCryDetection = false
        @JvmField var hasShareFlag = false
        @JvmField var hasAlertFlag = false
        @JvmField var hasAbnormalSoundDetection = false
        @JvmField var hasPlanFlag = false
        @JvmField var hasOwnerFlag = false
        @JvmField var hasOfflineFlag = false
        @JvmField var hasLockedFlag = false
        @JvmField var hasPendingFlag = false
        @JvmField var hasGroupFlag = false
        @JvmField var hasSensorFlag = false
        @JvmField var hasSmartFlag = false
        @JvmField var hasPowerFlag = false
        @JvmField var hasBatteryFlag = false
        @JvmField var hasExtraFlag = false
    }

    /**
     * Primary index keyed by uid, rebuilt by setDeviceList and read by the uid and did lookups.
     * The normal and shared lists are derived from its values.
     */
    private val mDeviceList: HashMap<String, DeviceInfo> = hashMapOf()

    /**
     * True when the last cloud list held a device with alarmMode 5 and shareStatus 0. Database
     * emissions do not recompute it; only clearDeviceList resets it.
     */
    private var hasSpecialDevice: Boolean = false

    /**
     * Holds devices that are neither gateway, sensor nor accessory. Being copy-on-write, a loop
     * over it sees a fixed snapshot even if setDeviceList runs meanwhile.
     */
    private val mNormalDevices = CopyOnWriteArrayList<DeviceInfo>()

    /**
     * Holds every device for which isGateway, isSensor or isAccessory is true.
     */
    private val sharedDevices = CopyOnWriteArrayList<DeviceInfo>()

    /**
     * Scratch list of devices matched in one queryDevicesInfo response. It is cleared and refilled
     * per response, and the map steps lock on it so that parse and database write happen as one
     * unit.
     */
    private val updatedDevices = LinkedList<DeviceInfo>()

    /**
     * FIFO of devices waiting for sendDeviceSync. The handler takes the head once the current
     * device finishes or gives up.
     */
    private val syncTaskList = CopyOnWriteArrayList<DeviceInfo>()

    /**
     * MSG_SEND_DEVICE carries the DeviceInfo to send in msg.obj, while MSG_SYNC_DONE carries
     * nothing and only advances the queue.
     */
    private val MSG_SEND_DEVICE = 1
    private val MSG_SYNC_DONE = 0

    /**
     * After a cloud refresh this holds the single newly seen device, or null when zero or several
     * new devices arrived.
     */
    private var selectedDevice: DeviceInfo? = null

    /**
     * Number of MSG_SEND_DEVICE sends for the current device. Only the handler thread touches it,
     * and MSG_SYNC_DONE resets it to 0.
     */
    private var retryCount = 0;
    /**
     * True while one device sync is in flight. queueSyncDevice reads it on the caller's thread and
     * the handler thread clears it, so it is volatile.
     */
    @Volatile private var mSyncing = false

    /**
     * Created on the first queueSyncDevice call, together with threadHandler, which runs
     * mHandlerCallback on this thread's looper.
     */
    private var mHandlerThread: HandlerThread? = null
    private var threadHandler: Handler? = null

    /**
     * Two-state machine for the sync queue. MSG_SEND_DEVICE sends again and counts; MSG_SYNC_DONE
     * moves on to the next queued device. For a device started by queueSyncDevice, the counts run
     * 0, 1 and 2 over three sends, and the fourth failure gives up.
     */
    private val mHandlerCallback: Handler.Callback = Handler.Callback { msg ->
        when (msg.what) {
            MSG_SEND_DEVICE -> {
                // Example: retryCount 2 passes and sends, becoming 3. The next error finds 3 > 2
                // and goes to the else branch.
                if (retryCount <= 2) {
                    AntsLog.D("-------循环发送------->$retryCount")
                    sendDeviceSync(msg.obj as DeviceInfo)
                    retryCount++
                } else {
                    AntsLog.D("-------失败次数超限------->")
                    // Past the limit the device is dropped without success, and the queue advances
                    // exactly as after a success.
                    threadHandler?.sendEmptyMessage(MSG_SYNC_DONE)
                }
            }
            MSG_SYNC_DONE -> {
                retryCount = 0
                // An empty queue clears mSyncing, so the next queueSyncDevice call posts a fresh
                // MSG_SEND_DEVICE instead of waiting on a chain that has ended.
                if (!syncTaskList.isEmpty()) {
                    val device = syncTaskList.removeAt(0)
                    // This send bypasses the MSG_SEND_DEVICE counter. The next device's retries
                    // therefore start counting from 0 only after its first error.
                    sendDeviceSync(device)//发送下一条
                } else {
                    mSyncing = false
                    AntsLog.D("-------没有新任务了------->$retryCount")
                }
            }
        }
        // Returning true tells Handler the message is consumed, so its own handleMessage is not
        // called.
        return@Callback true
    }

    /**
     * The holder's instance is built once, when the holder is first initialized, which happens
     * when the companion reads it into instance.
     */
    private object SingletonHolder {
        val holder: DeviceManager = DeviceManager()
    }

    companion object {
        private var tnpInitialized: Boolean = false
        private val instance: DeviceManager = SingletonHolder.holder

        @JvmStatic
        fun getInstance(): DeviceManager = instance

        @JvmStatic
        fun getDeviceManager(): DeviceManager = instance

        @JvmStatic
        @Synchronized
        fun initPppp(register: Boolean) {
            // With register false the library starts at most once until deInitPppp. Passing
            // register true forces a new initialization even when the flag is already set.
            if (!tnpInitialized || register) {
                val initString = byteArrayOf(0)
                // The same session limit goes to the library and to CameraManagerProxy so both
                // agree on how many sessions may be open.
                val maxSession = 12
                val iRet = PPPP_APIs.PPPP_Initialize(initString, maxSession)
                CameraManagerProxy.setMaxSessions(maxSession)
                AntsLog.I("TNP version:${PPPP_APIs.PPPP_GetAPIVersion()}; init ret:$iRet")
                // The flag is set whatever iRet says, so a failed start is not retried by
                // initPppp(false).
                tnpInitialized = true
            }
        }

        @JvmStatic
        @Synchronized
        fun deInitPppp() {
            // Shuts down only after a successful initPppp. Clearing the flag lets the next
            // initPppp(false) start the library again.
            if (tnpInitialized) {
                val iRet = PPPP_APIs.PPPP_DeInitialize()
                AntsLog.I("TNP deInit ret:$iRet")
                tnpInitialized = false
            }
        }
    }

    /**
     * 初始化Tnp信息，从本地存储读取或从服务器获取
     */
    private fun initTnpDevices() {
        val user = UserManager.getInstance().userInfo
        val allDevices = getAllDevices()
        // Each device first takes the credentials cached under its uid, then a server query may
        // overwrite them when it answers.
        for (deviceInfo in allDevices) {
            val uid = deviceInfo.uid
            val did = PreferenceManager.getInstance().getString("TNP_DID_PREFIX_" + uid)
            val initString = PreferenceManager.getInstance().getString("TNP_SEV_PREFIX_" + uid)
            val license = PreferenceManager.getInstance().getString("TNP_KEY_PREFIX_" + uid)
            // A DID of type 2 with a non-empty license counts as TNP. The password becomes the
            // DID, and channelCount 2 is what checkTnpOnlineStatus looks for.
            if (P2PDevice.getDeviceType(did) == 2 && !TextUtils.isEmpty(license)) {
                deviceInfo.password = did
                deviceInfo.channelCount = 2
                deviceInfo.serialNumber = initString
                deviceInfo.tnpLicenseKey = license
                // Safe to repeat inside the loop: after the first device, initPppp(false) finds
                // the flag set and does nothing.
                initPppp(false)//初始化pppp
            } else {
                // A device without cached TNP data reverts to its uid as password and takes its
                // channel count from the uid's device type, clearing any earlier TNP fields.
                deviceInfo.password = uid
                deviceInfo.channelCount = P2PDevice.getDeviceType(deviceInfo.password)
                deviceInfo.serialNumber = ""
                deviceInfo.tnpLicenseKey = ""
            }
            //get TNP info from server
            val callback = object : Callback2<JSONObject>() {
                override fun onSuccess(code: Int, result: JSONObject?) {
                    if (result != null) {
                        val data = result.optJSONObject("data")
                        // Both conditions are needed: a non-success code or a missing data object
                        // leaves preferences and the device untouched.
                        if (code==Response.SuccessCode && data!=null) {
                            val alertDId = data.optString("DID", "")
                            val alertInitString = data.optString("InitString", "")
                            val alertLicense = data.optString("License", "")
                            PreferenceManager.getInstance().putString("TNP_DID_PREFIX_" + uid, alertDId)
                            PreferenceManager.getInstance().putString("TNP_SEV_PREFIX_" + uid, alertInitString)
                            PreferenceManager.getInstance().putString("TNP_KEY_PREFIX_" + uid, alertLicense)
                            if (P2PDevice.getDeviceType(alertDId) == 2) {
                                deviceInfo.channelCount = 2
                                deviceInfo.password = alertDId
                                deviceInfo.serialNumber = alertInitString
                                deviceInfo.tnpLicenseKey = alertLicense
                                initPppp(false)
                            }
                        }
                    }
                }

                override fun onFailure(code: Int, extras: Bundle?) {
                }
            }
            // One query runs per device, on a client obtained with false, keyed by the user name
            // and uid.
            HttpClientFactory.getClient(false).queryConfig(user.userName, uid, callback)
        }
    }

    /**
     * Sends one getAlertSwitch request per device. The client is chosen by
     * isUsingThirdPartyServer, and success stores pushFlagVideo as a device extra. A failure keeps
     * whatever extra was stored before.
     */
    private fun fetchPushFlags() {
        for (deviceInfo in getAllDevices()) {
            HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer())
                    .getAlertSwitch(deviceInfo.did, UserManager.getInstance().userInfo.getUserName(),
                            object : Callback2<AlertSwitchInfo>() {
                                override fun onSuccess(code: Int, result: AlertSwitchInfo) {
                                    deviceInfo.putExtra("pushFlagVideo", result.pushFlagVideo)
                                }

                                override fun onFailure(code: Int, extras: Bundle?) {
                                }
                            })
        }
    }

    /**
     * Scans all cached devices, normal and shared alike. Sensors and accessories are matched first
     * and add only their one flag. For other devices, the alarmMode check runs before the online
     * check, and offline devices add nothing more. Example: one online camera whose isFullFeatured
     * is true and nothing else sets human detection, baby cry, share and abnormal sound.
     */
    fun getDeviceStatusSummary(): DeviceStatusSummary {
        val summary = DeviceStatusSummary()
        // The empty case returns the untouched summary, so all flags are false.
        if (mDeviceList.size == 0) {
            return summary
        }
        for (device in mDeviceList.values) {
            when {
                device.isSensor() -> summary.hasLockedFlag = true
                device.isAccessory() -> summary.hasPendingFlag = true
                else -> {
                    // Checked before the online test, so an offline device with alarmMode 3 still
                    // sets this flag.
                    if (device.alarmMode == 3) {
                        summary.hasOfflineFlag = true
                    }
                    if (!device.isOnline) {
                        continue
                    }
                    if (device.isHumanMovingDetectionSupported() || device.isFullFeatured()) {
                        summary.hasHumanDetection = true
                    }
                    if (device.isFaceDetectionSupported()) {
                        summary.hasFaceDetection = true
                    }
                    if (device.isBabycryDetectionSupported() || device.isFullFeatured()) {
                        summary.hasBabyCryDetection = true
                    }
                    if (device.isFullFeatured()) {
                        summary.hasShareFlag = true
                    }
                    if (device.isMotionTrackSupported() || device.isHumanTrackSupported() || device.isAlertSupported()
                            || device.isSceneSupported() || device.isMotionCruiseSupported()) {
                        summary.hasAlertFlag = true
                    }
                    if (device.isAbnormalSoundDetectionSupported() || device.isFullFeatured()) {
                        summary.hasAbnormalSoundDetection = true
                    }
                    if (device.isVoiceWarningSupported()) {
                        summary.hasExtraFlag = true
                    }
                    if (device.isFavorite) {
                        summary.hasSpecialFlag = true
                    }
                }
            }
        }
        return summary
    }

    /**
     * Returns 0 when the sub-device list is null or empty.
     */
    private fun countOnlineSubDevices(deviceInfo: DeviceInfo): Int {
        var count = 0
        val subs = deviceInfo.getSubDevices()
        if (subs != null && !subs.isEmpty()) {
            for (sub in subs) {
                if (sub.isOnline) {
                    count++
                }
            }
        }
        return count
    }

    /**
     * True when at least one gateway has fewer than 4 online sub-devices; a gateway with 3 of 5
     * online is enough. With no gateways the result is false.
     */
    fun hasUnderfilledShares(): Boolean {
        var hasUnderfilled = false
        for (device in mDeviceList.values) {
            if (device.isGateway()) {
                if (countOnlineSubDevices(device) < 4) {
                    hasUnderfilled = true
                }
            }
        }
        return hasUnderfilled
    }

    /**
     * True as soon as any cached device is a gateway.
     */
    fun hasSharedDevice(): Boolean {
        for (device in mDeviceList.values) {
            if (device.isGateway()) {
                return true
            }
        }
        return false
    }

    /**
     * A camera counts only when online. A low-power device counts regardless of isOnline, but only
     * when the user has smart service and RegionFlags.isLegacy holds.
     */
    fun hasOnlineDevice(): Boolean {
        for (device in mDeviceList.values) {
            if ((device.isCameraDevice() && device.isOnline)
                    || (device.isLowPower && UserManager.getInstance().userInfo.hasSmartService()
                            && RegionFlags.isLegacy)) {
                return true
            }
        }
        return false
    }

    /**
     * Checks both the normal and the shared list through getAllDevices, returning on the first
     * online device.
     */
    fun hasOnlineNormalDevice(): Boolean {
        val allDevices = getAllDevices()
        for (i in allDevices) {
            if (i.isOnline) {
                return true
            }
        }
        return false
    }

    /**
     * Needs a device that is online and supports alert or scene.
     */
    fun hasOnlineSharedDevice(): Boolean {
        for (i in mDeviceList.values) {
            if ((i.isAlertSupported() || i.isSceneSupported()) && i.isOnline) {
                return true
            }
        }
        return false
    }

    /**
     * Linear scan over the uid index. If two devices share a did, the first one in HashMap
     * iteration order wins. An empty did returns null without scanning.
     */
    fun getDeviceByDid(did: String): DeviceInfo? {
        if (TextUtils.isEmpty(did)) {
            return null
        }
        for (dev in mDeviceList.values) {
            if (did == dev.did) {
                return dev
            }
        }
        return null
    }

    /**
     * The empty check also catches null, which makes the !! below safe.
     */
    fun getDeviceByUid(uid: String?): DeviceInfo? {
        if (TextUtils.isEmpty(uid)) {
            return null
        }
        return mDeviceList[uid!!]
    }

    fun getSelectedDevice(): DeviceInfo? = selectedDevice

    fun setSelectedDevice(deviceInfo: DeviceInfo?) {
        selectedDevice = deviceInfo
    }

    /**
     * Returns normal devices with shareStatus 0 and alarmMode 1 or 3, as a copy detached from the
     * internal list.
     */
    fun getCategoryDevices(): List<DeviceInfo> {
        val list = arrayListOf<DeviceInfo>()
        for (d in mNormalDevices) {
            if (d.shareStatus == 0) {
                if (arrayOf(1, 3).contains(d.alarmMode)) {
                    list.add(d)
                }
            }
        }
        return list.toList()
    }

    /**
     * Same shareStatus 0 filter without the alarmMode test. The List<DeviceInfo> returned as
     * List<DeviceInfo2> compiles only because DeviceInfo is a DeviceInfo2.
     */
    fun getNonCategorizedDevices(): List<DeviceInfo2> {
        val list = arrayListOf<DeviceInfo>()
        for (d in mNormalDevices) {
            if (d.shareStatus == 0) {
                list.add(d)
            }
        }
        return list.toList()
    }

    /**
     * Returns a new list, normal devices first and then shared, so callers may change it without
     * touching manager state.
     */
    fun getAllDevices(): List<DeviceInfo> {
        val list = arrayListOf<DeviceInfo>()
        list.addAll(mNormalDevices)
        list.addAll(sharedDevices)
        return list
    }

    /**
     * Appends to all normal devices only those shared devices that are online and whose alarmMode
     * is not 2.
     */
    fun getAllDevicesWithShared(): List<DeviceInfo> {
        val list = arrayListOf<DeviceInfo>()
        val otherDevices = getOtherDevices()
        for (i in otherDevices) {
            if (i.alarmMode != 2 && i.isOnline) {
                list.add(i)
            }
        }
        return getNormalDevices() + list
    }

    /**
     * Returns the internal copy-on-write list itself, typed read-only, so its contents change
     * whenever setDeviceList runs.
     */
    fun getNormalDevices(): List<DeviceInfo> = mNormalDevices

    fun getOtherDevices(): List<DeviceInfo> = sharedDevices

    /**
     * Builds "online/total" over normal devices using isOnlineIncludingParent. Example: 2 online
     * of 5 gives "2/5", and an empty list gives "".
     */
    fun getNormalDeviceCountText(): String {
        var connect = 0
        val online = arrayListOf<DeviceInfo>()
        for (dev in mNormalDevices) {
            if (dev.isOnlineIncludingParent()) {
                online.add(dev)
            }
        }
        for (info in online) {
            connect++
        }
        return if (mNormalDevices.isEmpty()) "" else "$connect/${mNormalDevices.size}"
    }


    /**
     * In the default region every shared device is counted. Elsewhere sensors and accessories are
     * left out, so only gateways that are neither remain. Example: one online gateway plus two
     * sensors gives "1/1" outside the default region.
     */
    fun getDeviceCountText(): String {
        var connect = 0
        return if (RegionFlags.isDefault) {
            val online = arrayListOf<DeviceInfo>()
            for (dev in sharedDevices) {
                if (dev.isOnlineIncludingParent()) {
                    online.add(dev)
                }
            }
            for (info in online) {
                connect++
            }
            if (sharedDevices.isEmpty()) "" else "$connect/${sharedDevices.size}"
        } else {
            val counted = arrayListOf<DeviceInfo>()
            for (dev in sharedDevices) {
                if (!dev.isSensor() && !dev.isAccessory()) {
                    counted.add(dev)
                }
            }
            val onlineCounted = arrayListOf<DeviceInfo>()
            for (device in counted) {
                if (device.isOnlineIncludingParent()) {
                    onlineCounted.add(device)
                }
            }
            for (info in onlineCounted) {
                connect++
            }
            if (counted.isEmpty()) "" else "$connect/${counted.size}"
        }
    }

    /**
     * Returns a new list of online normal devices, excluding alarmMode 2 and 4.
     */
    fun getOnlineNormalDevices(): List<DeviceInfo> {
        val devices = arrayListOf<DeviceInfo>()
        if (!mNormalDevices.isEmpty()) {
            for (dev in mNormalDevices) {
                if (dev.isOnline && dev.alarmMode != 2
                        && dev.alarmMode != 4) {
                    devices.add(dev)
                }
            }
        }
        return devices
    }

    /**
     * The config is written into the caller's appParam right away, so the object stays changed
     * even if the upload fails or is never subscribed.
     */
    fun setRecordDuration(deviceInfo: ServerDeviceInfo,
                          config: VideoRecordConfig): Observable<JSONObject> {
        config.save(deviceInfo.appParam)
        return setDeviceInfo(deviceInfo)
    }

    /**
     * Both schedules go into appParam under their own keys and into the typed fields before the
     * upload.
     */
    fun setPowerSchedule(deviceInfo: ServerDeviceInfo,
                         on: ServerDeviceInfoPowerSchedule,
                         off: ServerDeviceInfoPowerSchedule): Observable<JSONObject> {
        on.writeToJson(deviceInfo.appParam, "schedule_power_on")
        off.writeToJson(deviceInfo.appParam, "schedule_power_off")
        deviceInfo.powerOnSchedule = on
        deviceInfo.powerOffSchedule = off
        return setDeviceInfo(deviceInfo)
    }

    /**
     * Hands the whole info to CloudApi; no cached DeviceInfo is changed here.
     */
    fun setDeviceInfo(info: ServerDeviceInfo): Observable<JSONObject> {
        return CloudApi.updateDeviceInfo(info)
    }

    /**
     * Writes the statistics into appParam and the typed field, then uploads the same object.
     */
    fun setDeviceInfoWithPeopleStatistics(info: ServerDeviceInfo,
                                          peopleStatistics: ServerDeviceInfoPeopleStatistics)
            : Observable<JSONObject> {
        peopleStatistics.writeToJson(info.appParam)
        info.peopleStatistics = peopleStatistics
        return setDeviceInfo(info)
    }

    /**
     * Queries a single uid, parses on io and delivers the ServerDeviceInfo on the main thread.
     */
    fun getDeviceInfo(uid: String): Observable<ServerDeviceInfo> {
        val uidList = LinkedList<String>()
        uidList.add(uid)
        return CloudApi.queryDevicesInfo(uidList)
                .observeOn(Schedulers.io())
                .map { jsonObject -> parseDeviceInfo(uid, jsonObject) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A uid missing from data yields a fresh ServerDeviceInfo that load never filled. A response
     * without a data object throws here, and map passes that on as an error.
     */
    private fun parseDeviceInfo(uid: String, jsonObject: JSONObject): ServerDeviceInfo {
        val objectElement = jsonObject.optJSONObject("data")
        val deviceInfoJson = objectElement.optJSONObject(uid)
        val deviceInfo = ServerDeviceInfo()
        if (deviceInfoJson != null) {
            deviceInfo.load(uid, deviceInfoJson)
        }
        return deviceInfo
    }

    /**
     * Returns null when there is no gateway, so callers must check before subscribing. Otherwise
     * it sends the gateway uids comma-joined with a trailing comma, such as "g1,g2,". Parsing and
     * linking run on io, then every cached device is written to the database on the main thread.
     */
    fun fetchSubDeviceShares(): Observable<HashMap<String, LinkedList<StringPairRecord>>>? {
        val did = StringBuilder()
        for (device in sharedDevices) {
            if (device.isGateway()) {
                did.append(device.uid).append(",")
            }
        }
        if (did.isEmpty()) {
            return null
        }
        return CloudApi.queryDeviceRelations(did.toString())
                .observeOn(Schedulers.io())
                .map { jsonObject -> parseSubUserList(jsonObject) }
                .map { it -> attachSubDeviceNames(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { persistAllDevices() }
    }

    /**
     * Groups relation records by gateway uid. Example:
     * [{uid:g1,sub_uid:s1},{uid:g1,sub_uid:s2},{uid:g2,sub_uid:s3}] gives {g1:[s1,s2], g2:[s3]}.
     * optString returns "" for a missing key, so such records group under "".
     */
    private fun parseSubUserList(jsonObject: JSONObject): HashMap<String, LinkedList<StringPairRecord>> {
        val jsonArray = jsonObject.optJSONArray("data")
        val records = ArrayList<StringPairRecord>()
        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.optJSONObject(i)
            if (item != null) {
                val record = StringPairRecord()
                record.first = item.optString("uid")
                record.second = item.optString("sub_uid")
                // the remaining fields are read but not kept
                item.optString("ext")
                item.optString("ext")
                item.optString("remark")
                item.optString("vendor_id")
                records.add(record)
            }
        }
        val subUidsMap = HashMap<String, LinkedList<StringPairRecord>>()
        for (record in records) {
            // Get-or-create followed by a put. Putting an existing list back under its own key
            // leaves it unchanged.
            var list = subUidsMap[record.first]
            if (list == null) {
                list = LinkedList()
            }
            list.add(record)
            subUidsMap[record.first] = list
        }
        return subUidsMap
    }

    /**
     * For each gateway, sets parentUid on the sub-devices known locally and stores all sub uids,
     * known or not, on the gateway. Example: records s1 and s2 build "s1,s2," and are stored as
     * "s1,s2".
     */
    private fun attachSubDeviceNames(subUidsMap: HashMap<String, LinkedList<StringPairRecord>>)
            : HashMap<String, LinkedList<StringPairRecord>> {
        for (gatewayUid in subUidsMap.keys) {
            val gateway = getInstance().getDeviceByUid(gatewayUid)
            val subUids = StringBuilder()
            for (record in subUidsMap[gatewayUid]!!) {
                // Always true here, since parseSubUserList grouped the records by this same uid.
                if (gatewayUid == record.first) {
                    val subUid = record.second
                    val subDevice = getInstance().getDeviceByUid(subUid)
                    if (subDevice != null) {
                        subDevice.parentUid = gatewayUid
                    }
                    subUids.append(subUid)
                    subUids.append(",")
                }
            }
            // A lone comma from an empty sub_uid has length 1 and is skipped. The gateway must be
            // cached, as !! throws otherwise and the stream ends in an error.
            if (subUids.length > 1) {
                gateway!!.subDeviceIds = subUids.substring(0, subUids.length - 1)
            }
        }
        return subUidsMap
    }

    /**
     * Copies the map's values into a new list and writes them all with updateDeviceList.
     */
    private fun persistAllDevices() {
        AppDataBase.getDatabase(AntsApplication.getInstance())
                .updateDeviceList(mDeviceList.values.toMutableList())
    }

    /**
     * The in-memory index and both lists drop the device at once, before the delete request runs
     * or succeeds. The database is not touched here.
     */
    fun removeDevice(deviceInfo: DeviceInfo): Observable<JSONObject> {
        val userInfo = UserManager.getInstance().userInfo
        mDeviceList.remove(deviceInfo.uid)
        mNormalDevices.remove(deviceInfo)
        sharedDevices.remove(deviceInfo)
        return CloudApi.deleteDevice(userInfo.getUserName(), "", deviceInfo.did,
                userInfo.loadToken(), userInfo.getTokenSecret())
    }

    /**
     * Only the uid index changes: getDeviceByUid stops finding the device, while the normal and
     * shared lists keep it until setDeviceList rebuilds them.
     */
    fun removeDeviceByUid(uid: String) {
        mDeviceList.remove(uid)
    }

    /**
     * Parsing runs on io. Merging into the in-memory lists and emitting run on the main thread,
     * where the lists are read; the database write is handed back to io.
     */
    fun getMyDeviceList(): Observable<List<DeviceInfo>> {
        // Each response passes through emitDeviceList, so each response yields one list emission,
        // followed by the database replace.
        return CloudApi.queryDeviceList(UserManager.getInstance().userInfo.getUserName())
                .observeOn(Schedulers.io())
                .map { jsonObj -> parseDeviceListResponse(jsonObj) }
                .observeOn(AndroidSchedulers.mainThread())
                .map { it -> onDeviceListLoaded(it) }
                .flatMap { emitDeviceList(it) }
                .doOnNext { persistDevices(it) }
    }

    /**
     * Posts EventFactory.create(false) to AppEventBus on the io thread before the array is parsed.
     */
    private fun parseDeviceListResponse(jsonObj: JSONObject): List<DeviceInfo> {
        AppEventBus.getInstance().post(EventFactory.create(false))
        AntsLog.d("DeviceManager", " get device list success")
        val jsonList = jsonObj.optJSONArray("data")
        return parseDeviceArray(jsonList)
    }

    /**
     * Keeps object identity: a uid already cached is refreshed with copyFrom and the old instance
     * reused, so references held elsewhere see the new data. Cached devices absent from the
     * response disappear because setDeviceList rebuilds from this list alone. TNP lookups and
     * push-flag queries then start for every device.
     */
    private fun onDeviceListLoaded(devices: List<DeviceInfo>): List<DeviceInfo> {
        val deviceList = ArrayList<DeviceInfo>()
        val newDevices = ArrayList<DeviceInfo>()
        var hasSpecial = false
        for (device in devices) {
            // Sets the flag whether or not the device was cached before.
            if (device.alarmMode == 5 && device.shareStatus == 0) {
                hasSpecial = true
            }
            val cachedDevice = getDeviceByUid(device.uid)
            if (cachedDevice != null) {
                cachedDevice.copyFrom(device)
                deviceList.add(cachedDevice)
                continue
            }
            deviceList.add(device)
            newDevices.add(device)
        }
        hasSpecialDevice = hasSpecial
        // sort() orders by DeviceInfo's own Comparable implementation.
        deviceList.sort()
        setDeviceList(deviceList)
        // The kit flag is true when any gateway, sensor or accessory exists, and it is also saved
        // to preferences.
        RegionFlags.hasKit = !sharedDevices.isEmpty()
        PreferenceManager.getInstance().putBoolean("has_kit", RegionFlags.hasKit)
        // Example: a first load of 3 devices makes 3 new devices, so the selection is null; a
        // later load adding exactly 1 selects that one.
        selectedDevice = if (newDevices.size == 1) newDevices[0] else null
        initTnpDevices()
        fetchPushFlags()
        return deviceList
    }

    /**
     * Calls onNext once and never onComplete, so each inner Observable stays open after its single
     * emission.
     */
    private fun emitDeviceList(devices: List<DeviceInfo>): Observable<List<DeviceInfo>> {
        return Observable.create { subscribe -> subscribe.onNext(devices) }
    }

    /**
     * Writes the given list through replaceDevices.
     */
    private fun persistDevices(devices: List<DeviceInfo>) {
        AppDataBase.getDatabase(AntsApplication.getInstance()).replaceDevices(devices)
    }

    /**
     * The TreeMap is keyed by epoch milliseconds, so iteration runs in time order.
     */
    fun getAlgoData(uid: String, algoType: String): Observable<TreeMap<Long, Int>> {
        return CloudApi.queryAlgorithmData(uid, algoType)
                .observeOn(Schedulers.io())
                .map { parseAlgoData(it) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Entries whose hour string parses to 0 or less are dropped, and a repeated time keeps the
     * value seen last. A missing data object throws and reaches the subscriber as an error.
     */
    private fun parseAlgoData(jsonObject: JSONObject): TreeMap<Long, Int> {
        val algoData = TreeMap<Long, Int>()
        val metadata = jsonObject.optJSONObject("data").optJSONArray("metadata")
        if (metadata != null && metadata.length() > 0) {
            for (i in 0 until metadata.length()) {
                val item = metadata.optJSONObject(i)
                val time = DateTimeUtil.parseHourToMillis(item.optString("time"))
                val value = item.optInt("data")
                if (time > 0L) {
                    algoData[time] = value
                }
            }
        }
        return algoData
    }

    /**
     * onErrorReturn sits before map, so a failed query reaches the subscriber as an empty
     * JSONObject, whose code reads as 0 in applySensorStates, instead of as an error.
     */
    fun getSensorDeviceStates(): Observable<JSONObject> {
        return CloudApi.querySensorsState()
                .observeOn(Schedulers.io())
                .onErrorReturn { JSONObject() }
                .map { applySensorStates(it) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * For each item whose uid is cached, overwrites deviceStatus, alarmType and alarmTimestamp,
     * with missing fields read as 0. Unknown uids are skipped. The JSON is returned unchanged.
     */
    private fun applySensorStates(jsonObject: JSONObject): JSONObject {
        AntsLog.d("getSensorDevcieState", "--- $jsonObject")
        if (jsonObject.optInt("code", 0) == Response.SuccessCode) {
            val jsonArray = jsonObject.optJSONArray("data")
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.optJSONObject(i)
                val deviceInfo = getDeviceByUid(item.optString("uid"))
                if (deviceInfo != null) {
                    deviceInfo.deviceStatus = item.optInt("type", 0)
                    deviceInfo.alarmType = item.optInt("subType", 0)
                    deviceInfo.alarmTimestamp = item.optLong("eventTime", 0L)
                }
            }
        }
        return jsonObject
    }

    /**
     * The nickname changes in memory immediately. The database write waits until the server call
     * emits and runs in doOnNext on the thread that delivers it.
     */
    fun updateDevice(deviceInfo: DeviceInfo, nickname: String): Observable<JSONObject> {
        val userInfo = UserManager.getInstance().userInfo
        deviceInfo.nickName = nickname
        return CloudApi.editDevice(userInfo.getUserName(), deviceInfo.uid, nickname,
                deviceInfo.description, userInfo.loadToken(), userInfo.getTokenSecret())
                .doOnNext { saveNicknameToDb(deviceInfo, nickname) }
    }

    private fun saveNicknameToDb(deviceInfo: DeviceInfo, nickname: String) {
        deviceInfo.nickName = nickname
        AppDataBase.getDatabase(AntsApplication.getInstance())
                .updateDeviceName(deviceInfo.uid, deviceInfo.nickName)
    }

    /**
     * An unknown uid changes nothing. Otherwise the value goes into thumbnailUrl, the same field
     * parseDeviceArray fills with the decoded password, and the database write runs on io.
     */
    fun updateDevicePassword(uid: String, password: String) {
        val targetDevice = getDeviceByUid(uid)
        if (targetDevice != null) {
            targetDevice.thumbnailUrl = password
            Schedulers.io().scheduleDirect {
                AppDataBase.getDatabase(AntsApplication.getInstance()).updateDevicePassword(uid, password)
            }
        }
    }

    fun hasSpecialDevice(): Boolean = hasSpecialDevice

    fun getDeviceUidMap(): Observable<HashMap<String, String>> {
        val uidList = LinkedList<String>()
        mDeviceList.forEach {
            // Each key is the uid of a cached device, so the !! lookup returns that same device
            // and adds the key itself.
            uidList.add(getInstance().getDeviceByUid(it.key)!!.uid)
        }

        return CloudApi.queryDevicesInfo(uidList)
                .observeOn(Schedulers.io())
                .map { synchronized(updatedDevices) { parseDeviceUidMap(uidList, it).also { persistUpdatedDeviceList() } } }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * updatedDevices is reset for each response, so the write made after parsing covers only local devices
     * matched in this response. Uids absent from data load nothing.
     */
    private fun parseDeviceUidMap(uidList: LinkedList<String>, jsonObject: JSONObject): HashMap<String, String> {
        val data = jsonObject.optJSONObject("data")
        val uidMap = HashMap<String, String>()
        // Clearing first means the write that follows the parse covers only this response's
        // devices.
        updatedDevices.clear()
        for (uid in uidList) {
            val deviceJson = data.optJSONObject(uid)
            val serverDeviceInfo = ServerDeviceInfo()
            if (deviceJson != null) {
                serverDeviceInfo.load(uid, deviceJson)
            }
            val deviceInfo = getDeviceByUid(serverDeviceInfo.uid)
            // Copies three server fields into the cached device: timezone to modelName, language
            // to isAlarmOn, and deviceId to model.
            if (deviceInfo != null && deviceInfo.uid == serverDeviceInfo.uid) {
                deviceInfo.modelName = serverDeviceInfo.timezone
                deviceInfo.isAlarmOn = serverDeviceInfo.language
                deviceInfo.model = serverDeviceInfo.deviceId
                updatedDevices.add(deviceInfo)
            }
            uidMap[serverDeviceInfo.uid] = serverDeviceInfo.deviceId
        }
        return uidMap
    }

    /**
     * Called inside the synchronized(updatedDevices) block, so another response cannot clear the
     * list during the write.
     */
    private fun persistUpdatedDeviceList() {
        AppDataBase.getDatabase(AntsApplication.getInstance()).updateDeviceList(updatedDevices)
    }

    fun getDeviceDidMap(uid: String): Observable<HashMap<String, String>> {
        val uidList = LinkedList<String>()
        uidList.add(uid)
        return CloudApi.queryDevicesInfo(uidList)
                .observeOn(Schedulers.io())
                .map { synchronized(updatedDevices) { parseSingleDeviceUidMap(uidList, it).also { persistUpdatedDevices() } } }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Performs the same steps as parseDeviceUidMap, for the one uid given to getDeviceDidMap.
     */
    private fun parseSingleDeviceUidMap(uidList: LinkedList<String>, jsonObject: JSONObject): HashMap<String, String> {
        val data = jsonObject.optJSONObject("data")
        val uidMap = HashMap<String, String>()
        updatedDevices.clear()
        for (uid in uidList) {
            val deviceJson = data.optJSONObject(uid)
            val serverDeviceInfo = ServerDeviceInfo()
            if (deviceJson != null) {
                serverDeviceInfo.load(uid, deviceJson)
            }
            val deviceInfo = getDeviceByUid(serverDeviceInfo.uid)
            if (deviceInfo != null && deviceInfo.uid == serverDeviceInfo.uid) {
                deviceInfo.modelName = serverDeviceInfo.timezone
                deviceInfo.isAlarmOn = serverDeviceInfo.language
                deviceInfo.model = serverDeviceInfo.deviceId
                updatedDevices.add(deviceInfo)
            }
            uidMap[serverDeviceInfo.uid] = serverDeviceInfo.deviceId
        }
        return uidMap
    }

    /**
     * Same database write as persistUpdatedDeviceList, also made under the updatedDevices lock.
     */
    private fun persistUpdatedDevices() {
        AppDataBase.getDatabase(AntsApplication.getInstance()).updateDeviceList(updatedDevices)
    }

    @Synchronized
    private fun setDeviceList(deviceList: List<DeviceInfo>) {
        // The map is rebuilt first and the lists are derived from its values, so duplicate uids in
        // the input collapse to the last one. Example: two entries with uid u1 leave one device.
        mDeviceList.clear()
        for (device in deviceList) {
            mDeviceList[device.uid] = device
        }
        mNormalDevices.clear()
        sharedDevices.clear()
        for (device in mDeviceList.values) {
            // Gateways, sensors and accessories go to sharedDevices and everything else to
            // mNormalDevices, so each device lands in exactly one list.
            if (device.isGateway() || device.isSensor() || device.isAccessory()) {
                sharedDevices.add(device)
            } else {
                mNormalDevices.add(device)
            }
        }
        // A sort failure is only printed, and the lists keep the order the map produced.
        try {
            sharedDevices.sort()
            mNormalDevices.sort()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Parses each array element in its own try, so a bad element is logged and skipped while the
     * rest are kept. Products rejected by isProductSupported are left out without a log.
     */
    private fun parseDeviceArray(jsonArray: JSONArray): List<DeviceInfo> {
        val deviceList = arrayListOf<DeviceInfo>()
        for (i in 0 until jsonArray.length()) {
            try {
                val json = jsonArray.getJSONObject(i)
                // A missing model or did falls back to "1" for the support check.
                val model = json.optString("model", "1")
                if (DeviceInfo.isProductSupported(model, json.optString("did", "1"))) {
                    val deviceInfo = DeviceInfo()
                    deviceInfo.uid = json.optString("uid")
                    deviceInfo.did = deviceInfo.uid
                    // did and password both start as the uid. initTnpDevices or sortAndInitTnp may
                    // later replace the password with a TNP DID.
                    deviceInfo.password = deviceInfo.uid
                    deviceInfo.nickName = json.optString("name")
                    deviceInfo.description = json.optString("message")
                    deviceInfo.isPublic = json.optBoolean("flag")
                    // Ownership is simply the negation of the "flag" field.
                    deviceInfo.isOwner = !deviceInfo.isPublic
                    deviceInfo.isPrivate = json.optBoolean("share")
                    // firmwareVersion is 1 exactly when the server reports a pincode, which
                    // decides below whether thumbnailUrl gets the password.
                    deviceInfo.firmwareVersion = if (json.optBoolean("hasPincode")) 1 else 0
                    deviceInfo.model = json.optString("did")
                    deviceInfo.deviceModel = DeviceInfo.resolveProductType(model, deviceInfo.model)
                    deviceInfo.bindAccount = DeviceInfo.filterSupportedId(model)
                    deviceInfo.shareStatus = json.optInt("category", 0)
                    deviceInfo.ownerType = json.optInt("count", 0)
                    deviceInfo.productKey = json.optString("nickname", "")
                    deviceInfo.channelCount = json.optInt("type", 0)

                    deviceInfo.serialNumber = ""
                    deviceInfo.tnpLicenseKey = ""
                    deviceInfo.isStopped = false
                    deviceInfo.shareId = json.optInt("accessRight")
                    deviceInfo.sortOrder = json.optInt("accessCount")
                    deviceInfo.bindStatus = json.optInt("sharedBy")
                    deviceInfo.wifiType = json.optInt("sharedTime")
                    deviceInfo.ipcType = json.optInt("lastAccessTime")
                    deviceInfo.isOnline = json.optBoolean("online")
                    deviceInfo.alarmMode = json.optInt("state")
                    deviceInfo.wifiSsid = "admin"
                    // An empty password field falls back to getFixedCode of the uid. Otherwise the
                    // field is decrypted with the uid's first 16 characters as key, so a uid
                    // shorter than 16 throws and the outer catch skips the device.
                    val sourcePwd = json.optString("password")
                    val pwd: String
                    if (TextUtils.isEmpty(sourcePwd)) {
                        pwd = CommonUtils.getFixedCode(deviceInfo.uid)
                    } else {
                        val key = deviceInfo.uid.substring(0, 16)
                        pwd = CommonUtils.decrypt(key, sourcePwd)
                    }
                    // With a pincode the password is not kept and thumbnailUrl is set to "".
                    if (deviceInfo.firmwareVersion == 1) {
                        // 有pincode
                        deviceInfo.thumbnailUrl = ""
                    } else {
                        deviceInfo.thumbnailUrl = pwd
                    }
                    deviceInfo.isGuest = json.optInt("groupBindable") == 1
                    // ipcParam is itself a JSON string. A malformed value is logged, and the
                    // device is still added with the fields set so far.
                    val ipcParam = json.optString("ipcParam")
                    if (!TextUtils.isEmpty(ipcParam)) {
                        try {
                            val jsonObj = JSONObject(ipcParam)
                            deviceInfo.isAutoUpdate = jsonObj.optBoolean("p2p_encrypt", true)
                            deviceInfo.qrCode = jsonObj.optString("ssid", "")
                            deviceInfo.macAddress = jsonObj.optString("mac", "")
                            deviceInfo.ipAddress = jsonObj.optString("ip", "")
                            deviceInfo.signalStrength = jsonObj.optInt("rssi", 0)
                            deviceInfo.isLowPower = jsonObj.optBoolean("smartservice", false)
                            // Two spellings are accepted for signal quality and for battery; the
                            // first key is preferred when present.
                            deviceInfo.batteryLevel = if (jsonObj.has("signal_quality")) {
                                jsonObj.optString("signal_quality", "")
                            } else {
                                jsonObj.optString("signalQuality", "")
                            }
                            deviceInfo.hardwareVersion = if (jsonObj.has("battery")) {
                                jsonObj.optString("battery", "0")
                            } else {
                                jsonObj.optString("batteryLevel", "0")
                            }
                            deviceInfo.softwareVersion = jsonObj.optString("battery_chg", "0")
                            deviceInfo.isBound = jsonObj.optBoolean("wakeup", false)
                        } catch (e: Exception) {
                            AntsLog.d("DeviceManager", "ipcParam is not json format:$ipcParam")
                            e.printStackTrace()
                        }
                    }
                    deviceList.add(deviceInfo)
                }
            } catch (e: Exception) {
                AntsLog.d("DeviceManager", "fail to parse json string to DeviceInfo object")
                e.printStackTrace()
            }
        }
        return deviceList
    }

    /**
     * Empties the uid index and both lists through setDeviceList, then clears the database table.
     */
    fun clearDeviceList() {
        hasSpecialDevice = false
        setDeviceList(ArrayList())
        AppDataBase.getDatabase(AntsApplication.getInstance()).clearDevices()
    }

    /**
     * Cold: each subscription runs a new round of checks. It emits true one or more times and
     * never completes.
     */
    fun observeTnpOnlineStatus(): Observable<Boolean> {
        return Observable.create<Boolean> { checkTnpOnlineStatus(it) }
    }

    /**
     * The counter rises as each camera query starts and falls as each answers or fails.
     * onNext(true) is called whenever it reaches 0, and once more after the loop if it is already
     * 0. With no qualifying device the only emission is the one after the loop. A fast answer can
     * drop the counter to 0 before the next device starts, giving more than one emission.
     */
    private fun checkTnpOnlineStatus(subscribe: ObservableEmitter<Boolean>) {
        val pendingCount = AtomicInteger(0)
        for (deviceInfo in getAllDevices()) {
            // A device with no stored bind time reads as -1, which makes the elapsed time large
            // enough to qualify.
            val bindTime = PreferenceManager.getInstance().getLong("DEVICE_BIND_TIME_PREFIX_" + deviceInfo.uid, -1L)
            // Only devices supporting P2P online status, with channelCount 2, and bound more than
            // 180000 ms ago are queried.
            if (deviceInfo.isOnlineStatusP2pSupported() && deviceInfo.channelCount == 2
                    && System.currentTimeMillis() - bindTime > 180000L) {
                pendingCount.getAndIncrement()
                // The cast requires a TNP camera for these devices; any other camera type throws
                // here.
                val camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice()) as AntsCameraTnp
                camera.registerCameraListener()
                camera.connectWithUpdateNonce()
                camera.commandHelper.getOnlineStatus(
                        object : CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp> {
                            override fun onResult(resp: AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp) {
                                pendingCount.getAndDecrement()
                                val lastOnlineTime = resp.lastOnlineTime
                                AntsLog.d("DeviceManager", "getTnpDeviceOnlineStatus, count:${pendingCount.get()}"
                                        + ", uid:${deviceInfo.uid}, online:${resp.online}, lastLoginTime:"
                                        + (if (lastOnlineTime > 0) DateTimeUtil.formatDateTime(lastOnlineTime.toLong() * 1000)
                                        else lastOnlineTime))
                                if (resp.online.toInt() == 0) {
                                    // An offline answer is applied only when the cache still shows
                                    // the device online or has no last-online time. The answer's
                                    // time is multiplied by 1000, matching the log's date
                                    // formatting.
                                    if (deviceInfo.isOnline || deviceInfo.lastOnlineTime <= 0L) {
                                        deviceInfo.isOnline = false
                                        deviceInfo.lastOnlineTime = resp.lastOnlineTime.toLong() * 1000
                                    }
                                } else {
                                    // An online answer always wins and resets lastOnlineTime to
                                    // -1.
                                    deviceInfo.isOnline = true
                                    deviceInfo.lastOnlineTime = -1L
                                }
                                if (pendingCount.get() <= 0) {
                                    subscribe.onNext(true)
                                }
                            }

                            override fun onError(error: Int) {
                                pendingCount.getAndDecrement()
                                AntsLog.d("DeviceManager", "getTnpDeviceOnlineStatus, count:" + pendingCount.get()
                                        + ", uid:" + deviceInfo.uid + ", onError")
                                if (pendingCount.get() <= 0) {
                                    subscribe.onNext(true)
                                }
                            }
                        })
            }
        }
        // Covers the case where no device qualified, or all answers came back during the loop.
        if (pendingCount.get() <= 0) {
            subscribe.onNext(true)
        }
    }

    /**
     * Synchronized on the manager instance, so queue additions and the thread's lazy creation do
     * not interleave between callers.
     */
    @Synchronized
    fun queueSyncDevice(uid: String?) {
        // An unknown or empty uid is ignored and nothing is queued.
        val device = getDeviceByUid(uid) ?: return
        syncTaskList.add(device)
        // The handler thread is created on first use and kept for later calls.
        if (mHandlerThread == null) {
            mHandlerThread = HandlerThread("DeviceManager")
            mHandlerThread!!.start()
            threadHandler = Handler(mHandlerThread!!.looper, mHandlerCallback)
        }
        //没有正在同步
        if (!mSyncing) {
            // Only the first device starts the chain. Devices queued while a sync runs wait for
            // MSG_SYNC_DONE to take them.
            mSyncing = true
            val msg = threadHandler!!.obtainMessage()
            msg.what = MSG_SEND_DEVICE
            msg.obj = syncTaskList.removeAt(0)
            msg.sendToTarget()
        }
    }

    /**
     * Connects the camera and asks the device to sync from the server. Both outcomes post back to
     * threadHandler, so every queue and counter change happens on the handler thread.
     */
    private fun sendDeviceSync(device: DeviceInfo) {
        mSyncing = true
        val p2pDevice = device.toP2PDevice()
        val camera = CameraManagerProxy.getCamera(p2pDevice)
        camera.connect()
        val commandHelper = camera.commandHelper
        // Success posts MSG_SYNC_DONE to move on, and an error posts MSG_SEND_DEVICE with the same
        // device, where retryCount decides whether to send again.
        commandHelper.triggerDeviceSyncInfoFromServer(0x1,
                object : CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp> {
                    override fun onResult(result: AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp?) {
                        AntsLog.D("-------发送成功-------")
                        val msg = threadHandler!!.obtainMessage()
                        msg.what = MSG_SYNC_DONE
                        msg.sendToTarget()
                    }

                    override fun onError(error: Int) {
                        AntsLog.D("-------发送失败-------")
                        val msg = threadHandler!!.obtainMessage()
                        msg.what = MSG_SEND_DEVICE
                        msg.obj = device
                        msg.sendToTarget()
                    }
                })
    }

    /**
     * Sorts in place, then applies cached TNP credentials as initTnpDevices does. Devices without
     * cached data keep their fields, and no server query is made.
     */
    private fun sortAndInitTnp(devices: MutableList<DeviceInfo>): MutableList<DeviceInfo> {
        Collections.sort(devices)
        for (deviceInfo in devices) {
            val did = PreferenceManager.getInstance().getString("TNP_DID_PREFIX_" + deviceInfo.uid)
            val initString = PreferenceManager.getInstance().getString("TNP_SEV_PREFIX_" + deviceInfo.uid)
            val license = PreferenceManager.getInstance().getString("TNP_KEY_PREFIX_" + deviceInfo.uid)
            if (P2PDevice.getDeviceType(did) == 2 && !TextUtils.isEmpty(license)) {
                deviceInfo.password = did
                deviceInfo.channelCount = 2
                deviceInfo.serialNumber = initString
                deviceInfo.tnpLicenseKey = license
                initPppp(false)
            }
        }
        return devices
    }

    /**
     * Every device list the database emits is sorted, given its cached TNP credentials, and then
     * replaces the in-memory lists on the main thread, where they are read.
     */
    init {
        // The subscription lives as long as the singleton. Each database emission is sorted and
        // prepared on io, then passed to setDeviceList on the main thread.
        AppDataBase.getDatabase(AntsApplication.getInstance())
                .observeDeviceList()
                .map { sortAndInitTnp(it.toMutableList()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { setDeviceList(it) }
    }
}
