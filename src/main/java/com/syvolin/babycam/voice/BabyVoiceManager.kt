/*
 * Keeps a per-user cache of baby voice records in a concurrent map loaded from the local database,
 * and connects it to a remote API through RxJava Singles. Each remote call turns errors into an
 * empty BaseResponse, so the Single emits a fallback value (false, an empty string, mode 1 or a
 * blank voice) instead of an error. Reads use the cache unless a server fetch is requested; a list
 * refresh merges server data into both the map and the DAO. Uploading a recording first gets a
 * target URL, then PUTs the file with OkHttp and turns the callback result into a Single. A
 * companion holds one shared instance, which is replaced when a different user id is requested.
 */
package com.syvolin.babycam.voice

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonElement
import com.syvolin.babycam.BabyHttp
import com.syvolin.babycam.BabyInfoManager
import com.syvolin.babycam.BabyModuleManager
import com.syvolin.babycam.BaseResponse
import com.syvolin.babycam.IBabyDataBase
import com.syvolin.base.bean.UserSettings
import com.syvolin.log.AntsLog
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Injection must run first, because dao is taken from the injected database. The initial cache
 * load runs asynchronously on the io scheduler, so the count and cache reads can see an empty map
 * just after construction.
 */
class BabyVoiceManager(userid: String) {
    val TAG = BabyVoiceManager::class.java.simpleName
    @Inject
    lateinit var database: IBabyDataBase

    @Inject
    lateinit var userManager: UserSettings

    private lateinit var dao: BabyVoiceDao
    private lateinit var api: BabyVoiceApi
    private lateinit var userid: String
    /**
     * Keyed by voice id. It is written from io threads by the initial load and the list merge, and
     * read from caller threads.
     */
    private var voiceMap = ConcurrentHashMap<Long, BabyVoice>()
    init {
        BabyModuleManager.babyCamComponent.inject(this)
        this.userid = userid
        api = BabyHttp.retrofit.create(BabyVoiceApi::class.java)
        dao = database.getBabyVoiceDAO()
        dao.getAllVoice(userid).subscribeOn(Schedulers.io()).subscribe(Consumer<List<BabyVoice>> {
            // Clearing first makes the map match the DAO result exactly.
            voiceMap.clear()
            it.forEach {
                voiceMap.put(it.id, it)
            }
        })
    }

    fun getBabyVoiceCount(): Int {
        return voiceMap.size
    }

    /**
     * Resolves to the integer "mode" in the response data object. A network error, a failed
     * response, null data, or a missing or unreadable field all give 1.
     */
    fun getMode(deviceUid: String, userid: String): Single<Int> {
        return api.getPlayerMode(deviceUid, userid)
            .onErrorReturn {
                return@onErrorReturn BaseResponse<JsonElement>()
            }.map {
                if (it.isSuccess() && it.data != null) {
                    try {
                        return@map it.data.asJsonObject.get("mode").asInt
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return@map 1
            }
    }

    /**
     * The body is signed with the current account before it is sent; any error maps to false.
     */
    fun uploadMode(deviceUid: String, mode: Int): Single<Boolean> {
        val body = BabyVoiceMode(deviceUid, mode)
        val userInfo = userManager.accountInfo
        // The HMAC key is token, "&", token secret; for example token "abc" and secret "k" give "abc&k".
        body.calcHmac(userInfo.userId, userInfo.token + "&" + userInfo.tokenSecret)
        return api.setPlayerMode(body).onErrorReturn {
            return@onErrorReturn BaseResponse<JsonElement>()
        }.map { it.isSuccess() }
    }


    /**
     * The cache answers only when fromServer is false and the id is present. A fetched voice is
     * not stored in the cache, and a failed response yields a newly constructed BabyVoice.
     */
    fun getBabyVoice(voiceId: Long, fromServer: Boolean): Single<BabyVoice> {
        if (voiceMap.containsKey(voiceId) && !fromServer) {
            return Single.just(voiceMap[voiceId])
        }
        return api.getBabyVoiceById(voiceId).onErrorReturn {
            it.printStackTrace()
            return@onErrorReturn BaseResponse<BabyVoice>()
        }.map {
            if (it.isSuccess()) {
                return@map it.data
            }
            return@map BabyVoice()
        }
    }
    /**
     * The cached copy is renamed and saved to the DAO before the server call, so the local change
     * stays even if the server request fails.
     */
    fun updateBabyVoiceName(voiceId: Long, voiceName: String): Single<Boolean> {
        voiceMap[voiceId]?.name = voiceName
        dao.updateBabyVoice(voiceMap[voiceId]!!)
        val user = userManager.accountInfo
        return api.updateVoiceName(BabyVoice.NameBody(
            voiceId.toString(), voiceName, user.userId,user.token, user.tokenSecret
        )).onErrorReturn {
            it.printStackTrace()
            return@onErrorReturn BaseResponse<JsonElement>()
        }.map {
            return@map it.isSuccess()
        }
    }
    fun getBabyVoiceList(fromServer: Boolean): Single<List<BabyVoice>> {
        if (fromServer) {
            return api.getBabyVoiceList(userid).onErrorReturn {
                it.printStackTrace()
                return@onErrorReturn BaseResponse<List<BabyVoice>>()
            }.map {
                if (it.isSuccess() && it.data != null) {
                    // ids left in this list after the merge are gone on the server
                    val deletedId = ArrayList<Long>()
                    // Starts with every cached id; each id matched by a server item is taken out
                    // in the loop below.
                    deletedId.addAll(Collections.list(voiceMap.keys()))
                    it.data.forEach { item ->
                        if (!voiceMap.containsKey(item.id)) {
                            voiceMap[item.id] = item
                            dao.addBabyVoice(item)
                        } else {

                            val currentItem = voiceMap[item.id]!!
                            currentItem.updateFromRemoteItem(item)
                            dao.updateBabyVoice(voiceMap[item.id]!!)
                            deletedId.remove(item.id)
                        }
                    }
                    deletedId.forEach { id ->
                        dao.deleteBabyVoice(voiceMap[id]!!)
                        voiceMap.remove(id)
                    }
                }
                // Sorted by id ascending. When the request fails, the unchanged cache is returned
                // in the same order.
                return@map voiceMap.values.sortedBy { it.id }
            }
        } else {
            return Single.just(voiceMap.values.sortedBy { it.id })
        }
    }


    /**
     * The first map extracts fileUrl, or "" when the request fails. The second map uploads the
     * file only for a non-empty URL. The result is the URL when the upload succeeds and ""
     * otherwise.
     */
    fun uploadBabyVoiceData(voicePath: String): Single<String> {
        return api.getUploadUrl(userManager.accountInfo.userId).onErrorReturn {
            it.printStackTrace()
            return@onErrorReturn BaseResponse<JsonElement>()
        }.map {
            if (it.isSuccess()) {
                AntsLog.d(TAG, it.data.toString())
                return@map it.data.asJsonObject.get("fileUrl").asString
            } else {
                return@map ""
            }
        }.map {
            var upload = false
            if (!it.isEmpty()) {
                // blockingGet holds this mapping thread until the upload Single, which runs on the
                // io scheduler, emits.
                upload = uploadVoice(voicePath, it).blockingGet()
            }
            if (!upload) {
                AntsLog.e(TAG, "get upload url for voice failed")
                return@map ""
            } else {
                return@map it
            }
        }
    }

    fun uploadVoice(localImagePath: String, url: String): Single<Boolean> {

        AntsLog.d(TAG, "uploadImage image path : $localImagePath")
        AntsLog.d(TAG, "uploadImage image url : $url")
        // Every callback path calls onSuccess, so this Single emits true or false and never an
        // error. A missing file or an IO failure gives false.
        val task = Single.create<Boolean> { emitter ->
                internalUploadFile(localImagePath, url, "", object : BabyInfoManager.UploadCallback<String> {
                    override fun onFailure(e: Exception?) {
                        e?.printStackTrace()
                        emitter.onSuccess(false)
                    }

                    override fun onComplete(value: String) {
                        AntsLog.d(TAG, "onComplete string is $value")
                        // internalUploadFile passes the same url for a successful HTTP response and
                        // an empty string for any other status.
                        emitter.onSuccess(value == url)
                    }

                    override fun onProgress(progress: Int) {
                    }
                })

        }.subscribeOn(Schedulers.io())
        return task
    }

    /**
     * Each call builds a new OkHttpClient with a 10-second connect timeout and enqueues the PUT
     * asynchronously, so the callback runs on an OkHttp thread. The Content-Type header is set to
     * an empty value.
     */
    internal fun internalUploadFile(path: String, url: String, type: String, callback: BabyInfoManager.UploadCallback<String>?) {
        val file = File(path)
        if (!file.exists()) {
            // A missing file is reported synchronously, and no request is made.
            callback!!.onFailure(Exception("File not exists "))
            return
        }
        val requestBody = ProgressRequestBody(file, null, callback)
        val request = Request.Builder()
            .headers(Headers.of("Content-Type", ""))
            .put(requestBody).url(url).build()
        val c = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build()
        c.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback?.onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                AntsLog.d(TAG, "response : $response")
                // Only the status code is used, so the response is closed before the callback is
                // notified.
                response.close()
                callback?.onComplete(if (response.isSuccessful) url else "")
            }

        })
    }

    /**
     * The voice is removed from the map and the DAO before the server is asked, so the local
     * removal stays even if the server call fails.
     */
    fun deleteBabyVoice(voice: BabyVoice): Single<Boolean> {
        if (voiceMap.containsKey(voice.id)) {
            voiceMap.remove(voice.id)
        }
        dao.deleteBabyVoice(voice)
        return api.deleteBabyVoiceById(voice.id).onErrorReturn {
            it.printStackTrace()
            return@onErrorReturn BaseResponse<JsonElement>()
        }.map {
            return@map it.isSuccess()
        }
    }

    /**
     * The voice is sent together with the account's id, token and token secret; the result is true
     * only for a successful response.
     */
    fun uploadBabyVoice(voice: BabyVoice): Single<Boolean> {
        val userInfo = userManager.accountInfo
        return api.uploadBabyVoice(voice.toBean(userInfo.userId, userInfo.token, userInfo.tokenSecret)).onErrorReturn {
            it.printStackTrace()
            return@onErrorReturn BaseResponse<JsonElement>()
        }.map {
            return@map it.isSuccess()
        }
    }

    companion object {

        private var sharedInstance: BabyVoiceManager? = null

        /**
         * Returns the existing instance only when its user id matches. Otherwise a new instance is
         * built, and it reloads its cache from the database.
         */
        fun instance(userid: String): BabyVoiceManager {
            if (sharedInstance != null && sharedInstance!!.userid == userid) {
                return sharedInstance!!
            }
            sharedInstance = BabyVoiceManager(userid)
            return sharedInstance!!
        }
    }

    /**
     * Streams a file as the request body. The content length is the file's size, and the media
     * type may be null.
     */
    class ProgressRequestBody(
        private val file: File,
        private val mediaType: MediaType?,
        callback: BabyInfoManager.UploadCallback<String>?
    ) : RequestBody() {


        /**
         * A weak reference lets the body hold the callback without keeping it alive.
         */
        private val callbackRef: WeakReference<BabyInfoManager.UploadCallback<String>> = WeakReference(callback)

        override fun contentLength(): Long {
            return file.length()
        }

        override fun contentType(): MediaType? {
            return mediaType
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            // The length is read once, and each progress value is computed against it.
            val fileLength = contentLength()
            val source = FileInputStream(file)
            val buffer = ByteArray(BUFFER_SIZE)
            var length: Int
            var uploaded = 0L
            val handler = Handler(Looper.getMainLooper())
            source.use {
                while (true) {
                    length = source.read(buffer, 0, BUFFER_SIZE)
                    // An empty file ends the loop at the first read, so the progress division
                    // never runs with a zero length.
                    if (length == -1) break
                    sink.write(buffer, 0, length)
                    // Progress is computed before the chunk just written is added. For example, a
                    // 20000-byte file read in chunks of 8192, 8192 and 3616 bytes logs 0, 40 and
                    // 81.
                    val progress = (100 * uploaded / fileLength).toInt()
                    AntsLog.d("BabyVoiceManager", " progress: $progress")
                    handler.post {
                    }
                    uploaded += length.toLong()
                }
            }


        }

        companion object {
            /**
             * The chunk size used for each read from the file and write to the sink.
             */
            private const val BUFFER_SIZE = 8192
        }
    }


}
