/*
 * Keeps one per-user manager for baby profiles, with an in-memory cache, a local DAO and a remote
 * Retrofit API kept in step. Every API call swaps a network error for an empty BaseResponse
 * through onErrorReturn, so a failure reaches the same map step as a server refusal; that step
 * turns the response into a plain result and, for some calls, updates babylist and babyDeviceMap.
 * Construction injects dependencies, opens the DAO and starts updateBabyList. updateBabyList
 * merges the server list into the database and pushes 1 on babyUpdateEvent; getBabyList waits for
 * that signal while updated is UPDATING. File uploads are a PUT sent through OkHttp with
 * ProgressRequestBody.
 */
package com.syvolin.babycam

import android.text.TextUtils
import android.util.Log

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.syvolin.babycam.babyinfo.BabyBindInfo
import com.syvolin.babycam.mybaby.BabyCamConfig
import com.syvolin.babycam.mybaby.BabySwitch
import com.syvolin.babycam.report.FeedbackBody
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.http.ApiHeaders
import com.syvolin.log.AntsLog

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.BufferedSink

/**
 * Built only through instance(userid), so at most one manager is current at a time; the
 * constructor itself starts a network sync.
 */
class BabyInfoManager(userid: String) {
    /**
     * updateBabyList sets UPDATING when it starts and UPDATED when it ends, on success and on
     * failure alike; getBabyList only checks for UPDATING.
     */
    enum class STATE {
        UPDATED,
        INITED,
        UPDATING
    }
    companion object {
        internal var TAG = "BabyInfoManager"
        private var current: BabyInfoManager? = null
        @JvmStatic
        fun instance(): BabyInfoManager? {
            return current
        }
        fun instance(userid: String): BabyInfoManager {
            Log.d(TAG, "instance babyinfo manager for $userid")
            // A call with a different userid builds a new manager, which starts its own sync; the
            // previous one is no longer returned by either instance method.
            if (current == null || current?.userid != userid) {
                current = BabyInfoManager(userid)
            }
            return current!!
        }
    }

    @Inject
    lateinit var database: IBabyDataBase
    /**
     * Property initializers run before the init block, so api is ready before init calls
     * updateBabyList.
     */
    private val api: BabyInfoApi = BabyHttp.retrofit.create(BabyInfoApi::class.java)
    /**
     * Assigned in init, after injection has set database.
     */
    internal lateinit var dao: BabyInfoDAO

    @Inject
    lateinit var userManager: com.syvolin.base.bean.UserSettings

    @Inject
    lateinit var deviceManager: com.syvolin.base.bean.DeviceManager
    /**
     * Assigned in init from the constructor parameter; the log line just above reads the
     * parameter, not this property.
     */
    internal lateinit var userid: String
    /**
     * Falls back to text/plain when setDataSource throws a RuntimeException or the metadata has no
     * MIME type; release runs in finally on both paths. uploadImage only logs the result.
     */
    private fun getMimeType(path: String?): String {
        val retriever = android.media.MediaMetadataRetriever()
        var mimetype = "text/plain"
        try {
            retriever.setDataSource(path)
            mimetype =
                    retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: mimetype
        } catch (ex: RuntimeException) {
        } finally {
            retriever.release()
        }
        return mimetype
    }

    /**
     * Starts as INITED, but the constructor's call to updateBabyList sets it to UPDATING before
     * construction ends.
     */
    internal var updated = STATE.INITED
    var babyServiceStatus: BabyServiceStatus? = null
    /**
     * babyId to profile; written from map steps that may run on io threads and read by
     * getBabyList, hence the concurrent map.
     */
    var babylist: MutableMap<Long, BabyInfo> = ConcurrentHashMap()
    /**
     * babyId to the uids of devices bound to that baby, filled by bind, device lookup and
     * getDeviceOnBaby.
     */
    var babyDeviceMap: MutableMap<Long, MutableSet<String>> = ConcurrentHashMap()
    internal lateinit var babyUpdateEvent: BehaviorSubject<Int>

    /**
     * Order matters: injection must come before dao is read from database, and babyUpdateEvent
     * must exist before updateBabyList can push to it. The sync is subscribed with no handlers,
     * and its result is dropped.
     */
    init {
        com.syvolin.babycam.BabyModuleManager.babyCamComponent.inject(this)
        dao = database.getBabyInfoDAO()
        Log.d(TAG, "new babyinfo manager for $userid")
        this.userid = userid
        babyUpdateEvent = BehaviorSubject.create()
        updateBabyList().subscribe()
    }


    /**
     * Signs the bean with the account token and secret. On success the server's id becomes babyId,
     * the row is written on the io scheduler and the profile is cached; the Single yields that id,
     * or 0 on any failure.
     */
    fun addBaby(babyInfo: BabyInfo): Single<Long> {
        val bean = babyInfo.toBean(
                userManager.accountInfo.token,
                userManager.accountInfo.secret, true
        )
        AntsLog.d(TAG, "save baby map")
        return api.saveBaby(bean).onErrorReturn {
            it.printStackTrace()
            BaseResponse<JsonObject>()
        }
                .map {
                    if (it.isSuccess()) {
                        babyInfo.babyId = it.data.get("id").asLong
                        // The DAO write runs on its own and is not awaited, so the cache is filled
                        // before the row is stored.
                        Schedulers.io().scheduleDirect { dao.updateBaby(babyInfo) }
                        babylist.put(babyInfo.babyId, babyInfo)
                        return@map babyInfo.babyId
                    } else {

                        AntsLog.e(TAG, "addBaby failed : ${it.msg}")

                    }
                    return@map 0L

                }
    }

    /**
     * The TreeMap sorts keys, so the signed fields always go in the order babyId, seq, timestamp,
     * uid, userid. The map is passed to computeHmac with token&secret as the key string. The same
     * now value goes into the map and into BabyBindInfo, so the sent timestamp matches the signed
     * one.
     */
    fun bindBabyIdToDevice(babyid: Long, deviceId: String): Single<Boolean> {
        val map = java.util.TreeMap<String, String>()
        val now= System.currentTimeMillis()
        map.put("babyId", babyid.toString())
        map.put("uid", deviceId)
        map.put("seq", "1")
        map.put("timestamp", now.toString())
        map.put("userid", userManager.accountInfo.userId)
        val sign = userManager.accountInfo.token + "&" + userManager.accountInfo.secret
        val hmac: String = ApiHeaders.helper.computeHmac(map, sign)
        return api.bindBaby(
                BabyBindInfo(
                        babyid,
                        deviceId,
                        userid,
                        now.toString(),
                        hmac
                )
        )
                .onErrorReturn {
                    it.printStackTrace()
                    BaseResponse<JsonElement>()
                }
                .subscribeOn(Schedulers.io())
                .map {
                    // On success the device is added to the baby's set, and a set is created when
                    // none exists.
                    if (it.isSuccess()) {
                        if (babyDeviceMap.containsKey(babyid)) {
                            val set = babyDeviceMap.get(babyid)
                            set!!.add(deviceId)
                        } else {
                            babyDeviceMap.put(babyid, mutableSetOf(deviceId))
                        }
                        return@map true
                    } else {
                        AntsLog.e(TAG, "bindBabyIdToDevice failed : ${it.msg}")
                    }
                    return@map false
                }
    }

    /**
     * The cache entry and the DAO row are removed before the server answers, whatever its result.
     * A failed server delete leaves the baby gone locally until the next updateBabyList puts it
     * back.
     */
    fun deleteBaby(babyInfo: BabyInfo): Single<Boolean> {
        if (babylist.containsValue(babyInfo)) {
            babylist.remove(babyInfo.babyId)

        }
        Schedulers.io().scheduleDirect { dao.deleteBaby(babyInfo) }
        return api.deleteBaby(babyInfo.babyId)
                .onErrorReturn {
                    it.printStackTrace()
                    BaseResponse<JsonElement>()
                }
                .map {
                    // On success any bound devices are unbound without waiting. unbindBabyToDevice
                    // sends only the first uid of that list. The map entry is then removed here as
                    // well.
                    if (it.isSuccess()) {
                        babylist.remove(babyInfo.babyId)
                        val udids=babyDeviceMap.get(babyInfo.babyId)
                        if(udids!=null && !udids.isEmpty()){
                            AntsLog.d(TAG,"unbind baby")
                            unbindBabyToDevice(babyInfo.babyId,babyDeviceMap.get(babyInfo.babyId)!!.toList()).subscribe()
                        }
                        babyDeviceMap.remove(babyInfo.babyId)

                    } else {

                        AntsLog.e(TAG, "deleteBaby failed : ${it.msg}")

                    }

                    return@map it.isSuccess()
                }
    }

    /**
     * Yields the server's success flag.
     */
    fun deleteNightVideo(id: Long): Single<Boolean> {

        return api.deleteNightVideo(id).onErrorReturn {
            it.printStackTrace()
            BaseResponse<JsonElement>()
        }
                .map {

                    return@map it.isSuccess()
                }
    }

    /**
     * Yields the server's success flag.
     */
    fun feedback(feedbackBody: FeedbackBody): Single<Boolean> {
        return api.feedback(feedbackBody).onErrorReturn {
            it.printStackTrace()
            BaseResponse<String>()
        }
                .map {

                    return@map it.isSuccess()
                }
    }

    /**
     * True when getDeviceOnBaby finds at least one bound device known to deviceManager; that call
     * also rewrites babyDeviceMap for this baby.
     */
    fun getBabyBinded(babyId: Long): Single<Boolean> {
        return getDeviceOnBaby(babyId).map {
            it.isNotEmpty()
        }

    }

    /**
     * A cache hit returns at once. Otherwise the DAO is read on the io scheduler, and any error
     * becomes an empty BabyInfo. A row found this way is not added to babylist.
     */
    fun getBabyById(babyId: Long): Single<BabyInfo> {
        AntsLog.d(TAG, "getBabyById: $babyId")
        AntsLog.d(TAG, "getBabyById: ${babyId.toString()}")
        if (babylist.containsKey(babyId)) {
            return Single.just(babylist.get(babyId)!!)
        } else {
            return (dao.getBabyByIdAsync(babyId) as Single<BabyInfo>).onErrorReturn {
                it.printStackTrace()
                BabyInfo()
            }.subscribeOn(Schedulers.io())
        }
    }

    /**
     * Yields an empty string when data is null or the call failed; otherwise it yields the headImg
     * field of the response.
     */
    fun getBabyIconUploadUrl(): Single<String> {
        return api.getBabyAvatarUploadPath(userid).onErrorReturn {
            it.printStackTrace()
            BaseResponse<JsonObject>()
        }
                .map {
                    var path = ""
                    if(it.data!=null){
                    if (it.isSuccess()) {
                        path = it.data.get("headImg").asString
                    } else {
                        AntsLog.e(TAG, "getBabyIconUploadUrl failed : ${it.msg}")

                    }
                }
                    return@map path
                }
    }

    /**
     * On success the device is recorded under the returned babyId. The cached instance for that id
     * is returned when one exists, so callers share the object held in babylist; otherwise the
     * server copy is returned. A failure or null data gives an empty BabyInfo.
     */
    fun getBabyInfoByDeviceId(deviceId: String): Single<BabyInfo> {
        return api.getBabyInfoOnDevice(deviceId)
                .onErrorReturn {
                    it.printStackTrace()
                    AntsLog.d(TAG, " getBabyInfoByDeviceId $deviceId error")
                    BaseResponse<BabyInfo>()
                }.map {

                    if (!it.isSuccess() || it.data == null) {
                        AntsLog.e(TAG, "getBabyInfoByDeviceId failed : ${it.msg}")
                        return@map BabyInfo()
                    } else {

                        if (babyDeviceMap.containsKey(it.data.babyId)) {
                            val set = babyDeviceMap.get(it.data.babyId)
                            set!!.add(deviceId)
                        } else {
                            babyDeviceMap.put(it.data.babyId, mutableSetOf(deviceId))
                        }


                        return@map babylist.get(it.data.babyId) ?: it.data
                    }

                }


    }

    /**
     * Emits at most two lists. With a filled cache it emits the cache first. With an empty cache
     * it reads the DAO by blocking on the subscribing thread, fills the cache and emits only if
     * rows were found. In both cases it completes right away unless a sync is running. Example:
     * empty cache, two stored rows, sync in progress: the two rows are emitted, and the refreshed
     * list follows when updateBabyList pushes 1.
     */
    fun getBabyList(): Observable<List<BabyInfo>> {
        return Observable.create<List<BabyInfo>>({ emitter ->
            if (!babylist.isEmpty()) {
                Log.i(TAG, "getBabyList from cache")
                emitter.onNext(babylist.values.toList())
                if (updated != STATE.UPDATING) {
                    emitter.onComplete()
                }


            } else {
                Log.i(TAG, "getBabyList from database")

                val data = dao.getAllBabyAsync(userid).blockingGet() as List<BabyInfo>
                for (baby in data)
                    babylist.put(baby.babyId, baby)
                if (data.size > 0) {
                    emitter.onNext(babylist.values.toList())
                    if (updated != STATE.UPDATING) {
                        emitter.onComplete()
                    }
                }

            }
            // After onComplete above, the emitter disposes this subscription at once. When the
            // cache and database are both empty, the first list arrives only from this path.
            emitter.setDisposable(babyUpdateEvent.filter { it == 1 }
                    .subscribe { e ->
                        Log.i(TAG, "getBabyList from internet")
                        emitter.onNext(babylist.values.toList())
                        emitter.onComplete()
                    })
        })
    }

    /**
     * Starts one lookup for each shared device that supports babyCamSupport. Results and errors
     * are discarded, so the only effect is the babyDeviceMap entries written by
     * getBabyInfoByDeviceId.
     */
    fun getBabyOnAllDevice() {
        for (device in deviceManager.sharedDevices) {
            if(device.supportsFeature(DeviceFeature.babyCamSupport)){
            val uid = device.uid
            getBabyInfoByDeviceId(uid).subscribe({ baby ->

            }, { err ->

            })
        }}
    }

    /**
     * Yields the server data on success, otherwise a default BabyStorageStatus.
     */
    fun getBabyStorageStatus(babyId: Long): Single<BabyStorageStatus> {
        return api.getBabyStorageStatus(babyId)
                .onErrorReturn {
                    it.printStackTrace()
                    BaseResponse<BabyStorageStatus>()
                }
                .map {
                    if (it.isSuccess())
                        return@map it.data
                    else {
                        return@map BabyStorageStatus()
                    }

                }
    }

    /**
     * Reads sleepState and diaryState as ints. A missing key or a payload that is not an object
     * throws inside the try, and that case, like a failed call, gives BabySwitch(babyId, 0, 0).
     * The constructor takes diaryState before sleepState.
     */
    fun getBabySwitch(babyId: Long): Single<BabySwitch> {
        return api.getBabySwitch(babyId)
                .onErrorReturn {
                    it.printStackTrace()
                    BaseResponse<JsonElement>()
                }
                .map {
                    if (it.isSuccess()) {

                        try {

                            val sleepState = it.data.asJsonObject.get("sleepState").asInt
                            val diaryState = it.data.asJsonObject.get("diaryState").asInt
                            return@map BabySwitch(babyId, diaryState, sleepState)
                        } catch (ex: Exception) {
                            AntsLog.e(TAG, "${ex.message} return default babyswitch")
                            ex.printStackTrace()
                            return@map BabySwitch(babyId, 0, 0)
                        }

                    } else {
                        AntsLog.e(TAG, "getBabySwitch failed : ${it.msg}")
                        return@map BabySwitch(babyId, 0, 0)
                    }

                }

    }

    /**
     * Yields the server config on success, otherwise a default BabyCamConfig.
     */
    fun getBabycamConfig(deviceId: String): Single<BabyCamConfig> {
        return api.getBabyCamConfig(deviceId).onErrorReturn {
            it.printStackTrace()
            BaseResponse<BabyCamConfig>()
        }
                .map {
                    if (it.isSuccess()) {
                        return@map it.data
                    } else {
                        AntsLog.e(TAG, "getBabyCamConfig failed")

                    }

                    return@map BabyCamConfig()
                }
    }

    /**
     * Keeps only uids that deviceManager.findDevice knows. Example: the server returns A and B but
     * only A is known locally, so the result is [A] and the map entry becomes {A}. On failure the
     * entry is overwritten with an empty set. The JsonArray cast sits after onErrorReturn, so a
     * payload that is not an array fails the Single.
     */
    fun getDeviceOnBaby(babyId: Long): Single<List<String>> {
        return api.getDevicesOnBaby(babyId).onErrorReturn {
            it.printStackTrace()
            BaseResponse<JsonElement>()
        }
                .map {
                    val devices: MutableList<String> = ArrayList()
                    if (it.isSuccess()) {
                        if (it.data != null) {
                            for (element in (it.data as JsonArray)) {
                                val id = element.asJsonObject.get("uid").asString

                                if (deviceManager.findDevice(id) != null) {
                                    devices.add(id)
                                }
                            }
                        } else {
                            AntsLog.e(TAG, "getDeviceOnBaby failed ")
                        }
                    } else {

                        AntsLog.e(TAG, "getDeviceOnBaby failed ")
                    }
                    val listset: MutableSet<String> = HashSet()
                    listset.addAll(devices)
                    babyDeviceMap.put(babyId, listset.toMutableSet())
                    return@map devices

                }
    }

    /**
     * Clears the in-memory state only; the DAO rows and updated are left as they are.
     */
    fun reset() {
        babyServiceStatus = null
        babyDeviceMap.clear()
        babylist.clear()
    }

    /**
     * uidList must be non-null and non-empty, or the call throws before any request is made. Only
     * its first uid is sent, yet on success the baby's whole device entry is removed.
     */
    fun unbindBabyToDevice(babyid: Long, uidList: List<String>?): Single<Boolean> {
        return api.unbindBaby(babyid, uidList!!.get(0))
                .onErrorReturn {
                    it.printStackTrace()
                    BaseResponse<JsonElement>()
                }.map {
                    if (it.isSuccess()) {
                        babyDeviceMap.remove(babyid)

                    } else {

                        AntsLog.e(TAG, "unbindBabyToDevice failed : ${it.msg}")

                    }

                    return@map it.isSuccess()
                }

    }

    fun updateBaby(babyInfo: BabyInfo): Single<Boolean> {
        Schedulers.io().scheduleDirect { dao.updateBaby(babyInfo) }
        val gsonBuilder = GsonBuilder()
        gsonBuilder.excludeFieldsWithoutExposeAnnotation()
        var gson = gsonBuilder.create()

        val data = babyInfo.toBean(
                userManager.accountInfo.token,
                userManager.accountInfo.secret, false
        )
        var jsonObject = gson.toJsonTree(data, BabyInfoBean::class.java)
        var map = jsonObject.asJsonObject
        if (TextUtils.isEmpty(data.headImg)) {
            map.remove("headImg")
        }
        return api.updateBaby(map).onErrorReturn {
            it.printStackTrace()
            BaseResponse<JsonElement>()
        }
                .map {
                    if (it.isSuccess()) {
                        babylist.put(babyInfo.babyId, babyInfo)

                    } else {
                        AntsLog.e(TAG, "updateBaby failed : ${it.msg}")

                    }

                    return@map it.isSuccess()
                }

    }

    /**
     * Yields the server's success flag.
     */
    fun updateBabyCamConfig(configBean: BabyCamConfig.BabyCamConfigBean): Single<Boolean> {
        return api.updateBabyCamConfig(configBean)
                .onErrorReturn {
                    it.printStackTrace()
                    BaseResponse<JsonElement>()
                }
                .map {

                    return@map it.isSuccess()
                }
    }

    /**
     * The request is retried up to 3 times. After that, the error becomes a response with an empty
     * list, which still goes through the failure branch below. Work runs on the io scheduler,
     * which is what allows blockingGet on the DAO here.
     */
    fun updateBabyList(): Single<List<BabyInfo>> {
        updated = STATE.UPDATING
        return api.getBabyList(userid).retry(3).onErrorReturn {
            it.printStackTrace()
            val result = BaseResponse<List<BabyInfo>>()
            result.data = ArrayList<BabyInfo>()
            return@onErrorReturn result
        }

                .subscribeOn(Schedulers.io())
                .map {
                    // Merge: needDelete starts as every stored baby. A server baby already stored
                    // updates that stored object through updateBasicInfo, and the object is
                    // written back and cached. A new server baby is inserted. Babies left in
                    // needDelete are deleted. Example: stored {1,2}, server {2,3}: 2 is updated, 3
                    // is inserted, 1 is deleted.
                    if (it.data != null && it.isSuccess()) {

                        val data = dao.getAllBabyAsync(userid).blockingGet() as List<BabyInfo>
                        val needDelete = HashMap<Long, BabyInfo>()
                        for (baby in data)
                            needDelete.put(baby.babyId, baby)

                        for (baby in it.data) {

                            AntsLog.d(TAG, "insert baby to database ${baby.toString()}")

                            if (needDelete.keys.contains(baby.babyId)) {

                                needDelete.get(baby.babyId)?.updateBasicInfo(baby)

                                dao.updateBaby(needDelete.get(baby.babyId)!!)

                                babylist.put(baby.babyId, needDelete.get(baby.babyId)!!)
                                needDelete.remove(baby.babyId)
                            } else {
                                dao.insertBaby(baby)
                                babylist.put(baby.babyId, baby)
                            }


                        }

                        for (baby in needDelete.values) {
                            dao.deleteBaby(baby)
                            babylist.remove(baby.babyId)
                        }

                        updated = STATE.UPDATED

                        // getBabyList subscribers wait for 1 on this subject. Because it is a
                        // BehaviorSubject, late subscribers also receive it at once. The failure
                        // branch below pushes it too.
                        babyUpdateEvent.onNext(1)


                        return@map babylist.values.toList()
                    } else {
                        AntsLog.d(TAG, "response is null ")
                        AntsLog.e(TAG, "updateBabyList failed : ${it.msg}")

                        updated = STATE.UPDATED
                        babyUpdateEvent.onNext(1)
                        return@map emptyList<BabyInfo>()
                    }

                }
    }

    /**
     * Uses service type 1. userid must be numeric, or toLong throws NumberFormatException.
     */
    fun updateBabyServiceStatus(): Single<BabyServiceStatus?> {
        return getBabyServiceStatus(1, userid.toLong())
    }

    /**
     * Signs the switch with the account userId, token and secret, and yields the server's success
     * flag.
     */
    fun updateBabySwith(babyId: Long, diaryState: Int, sleepState: Int): Single<Boolean> {
        var babySwitch: BabySwitch = BabySwitch(babyId, diaryState, sleepState)
        var user = userManager.accountInfo
        return api.setBabySwitch(babySwitch.toBean(user.userId, user.token, user.secret)).onErrorReturn {
            it.printStackTrace()
            BaseResponse<JsonElement>()
        }
                .map {

                    return@map it.isSuccess()
                }
    }

    /**
     * The contract internalUploadFile and uploadImage use to report the upload result.
     */
    interface UploadCallback<T> {
        fun onComplete(result: T)
        fun onFailure(e: Exception?)
        fun onProgress(progress: Int)
    }

    /**
     * Streams a file as a request body in 8192-byte chunks. contentLength is the file size, so the
     * request declares a fixed length.
     */
    class ProgressRequestBody(
            private val file: File,
            private val mediaType: okhttp3.MediaType?,
            callback: UploadCallback<String>?
    ) : RequestBody() {
        companion object {
            private const val BUFFER_SIZE = 8192
        }

        /**
         * Held weakly, so the request body does not keep the callback alive.
         */
        private val callbackRef: WeakReference<UploadCallback<String>?> = WeakReference(callback)

        override fun contentLength(): Long {
            return file.length()
        }

        override fun contentType(): okhttp3.MediaType? {
            return mediaType
        }

        override fun writeTo(sink: BufferedSink) {
            val fileLength = contentLength()
            val inputStream = file.inputStream()
            val buffer = ByteArray(BUFFER_SIZE)
            var uploaded = 0L
            val handler = android.os.Handler(android.os.Looper.getMainLooper())
            inputStream.use {
                var read: Int
                while (it.read(buffer, 0, BUFFER_SIZE).also { read = it } != -1) {
                    sink.write(buffer, 0, read)

                    // Counted before the current chunk is added. Example: a 20000-byte file gives
                    // 0, 40 and 81 for its three chunks. An empty file never enters the loop, so
                    // no division by zero occurs.
                    val progress = (uploaded * 100 / fileLength).toInt()
                    AntsLog.d(TAG," progress: $progress")
                    handler.post {

                    }

                    uploaded += read.toLong()
                }
            }
        }
    }

    /**
     * A missing file is reported through callback, which must then be non-null. Otherwise each
     * call builds its own client with a 10-second connect timeout and enqueues an asynchronous
     * PUT; the callbacks run on OkHttp's threads.
     */
    internal fun internalUploadFile(
            filePath: String,
            url: String,
            extra: String,
            callback: UploadCallback<String>?
    ) {
        val file = File(filePath)
        if (!file.exists()) {
            callback!!.onFailure(Exception("File not exists "))
            return
        }
        val progressRequestBody = ProgressRequestBody(
                file,
                null,
                callback
        )
        val okHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build()
        val request = Request.Builder().put(
                progressRequestBody
        ).url(url).build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback?.onFailure(e)
            }

            // A successful HTTP response is reported as completion with the url; any other status
            // completes with an empty string.
            override fun onResponse(call: Call, response: Response) {
                AntsLog.d(TAG,"response : ${response.toString()}")
                // isSuccessful depends only on the status code, so closing the response first does
                // not change it.
                response.close()
                callback?.onComplete(if (response.isSuccessful) url else "")
            }
        })
    }

    /**
     * Wraps the callback upload in a Single that is subscribed on the io scheduler; the MIME type
     * is only logged.
     */
    fun uploadImage(path: String, url: String): Single<Boolean> {
        val mimetype=getMimeType(path)
        AntsLog.d(TAG,"uploadImage mimetype : $mimetype")
        AntsLog.d(TAG,"uploadImage image path : $path")
        AntsLog.d(TAG,"uploadImage image url : $url")
        return Single.create<Boolean> { emitter ->// upload file
            internalUploadFile(
                    path,
                    url, "", object : UploadCallback<String> {
                override fun onComplete(string: String) {
                    AntsLog.d(TAG,"onComplete string is $string")
                    // internalUploadFile completes with url itself, so a successful response gives true.
                    emitter.onSuccess(string == url)
                }

                override fun onFailure(e: Exception?) {
                    // Only the message is kept; the original exception type and stack are not
                    // passed on.
                    emitter.onError(Throwable(e?.message))
                }

                override fun onProgress(progress: Int) {
                }
            })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Stores its result in babyServiceStatus as well as returning it. When the status is not
     * SERVICE_AVAILABLE, uids is rebuilt from the online babyCamSupport devices whose free cloud
     * info shouldActive. With any such uid the status becomes SERVICE_UNAVAILABLE. With online
     * devices but no uid it becomes SERVICE_EXPIRED. With no online device it stays unchanged. A
     * failed call stores and returns a default BabyServiceStatus.
     */
    fun getBabyServiceStatus(
            serviceType: Long,
            uid: Long
    ): Single<BabyServiceStatus?> {
        return api.getBabyServiceStatus(
                serviceType,
                uid
        ).onErrorReturn {
            it.printStackTrace()
            BaseResponse<BabyServiceStatus>()

        }.map {

            if (it.isSuccess()) {
                babyServiceStatus = it.data
                if(babyServiceStatus!!.subscribeStatus!=BabyServiceStatus.SERVICE_AVAILABLE){
                    babyServiceStatus!!.uids=ArrayList<String>()
                    var hasDevice=false
                    for(device in deviceManager.sharedDevices){
                        if(device.supportsFeature(DeviceFeature.babyCamSupport) && device.isOnline){
                            hasDevice=true

                            val free_info= com.syvolin.cloud.newCloud.download.CloudManager.getInstance().getFreeCloudInfo(device.uid)
                            if(free_info!=null && free_info.shouldActive()){
                                babyServiceStatus!!.uids!!.add(device.uid)
                            }
                        }
                    }
                    if(babyServiceStatus!!.uids!!.size >0){
                        babyServiceStatus!!.subscribeStatus= BabyServiceStatus.SERVICE_UNAVAILABLE
                    }else{
                        if(hasDevice){
                            babyServiceStatus!!.subscribeStatus= BabyServiceStatus.SERVICE_EXPIRED
                        }
                    }
                }
                return@map babyServiceStatus
            } else {
                babyServiceStatus = BabyServiceStatus()
            }
            return@map babyServiceStatus

        }
    }
}
