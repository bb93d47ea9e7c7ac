/*
 * Keeps a per-user in-memory cache of voice records, mirrors changes into the local database
 * store, and pushes them to the voice web API. The single instance from getOrCreate loads stored
 * voices into voiceMap on an io thread when it is built. Each public method then reads or edits
 * that map before it touches the store or the network. Uploading a recording takes two steps:
 * getUploadUrl asks the API for a target URL, then blocks on uploadVoice, which PUTs the file
 * through putFile and FileRequestBody. Network failures become Boolean or String results rather
 * than errors.
 */
package com.dorvania.yicamera.soundfile

import android.os.Handler
import android.os.Looper
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.base.YiHttpManager
import com.dorvania.yicamera.room.AppDataBase
import com.google.gson.JsonElement
import com.syvolin.babycam.BabyHttp
import com.syvolin.babycam.BaseResponse
import com.syvolin.log.AntsLog
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

class VoiceManager(userid: String) {

    val tag: String = "VoiceManager"
    /**
     * Used both to match the cached instance in getOrCreate and as the user passed to the remote
     * list request.
     */
    private var userId: String = userid

    init {
        // Runs before api below reads BabyHttp.retrofit, because Kotlin runs init blocks and
        // property initializers in declaration order.
        BabyHttp()
    }

    private val api: VoiceApi = BabyHttp.retrofit.create(VoiceApi::class.java)

    /**
     * getInstance must return non-null, or construction throws here.
     */
    private val voiceDao: VoiceStore = AppDataBase.getInstance()!!.getSoundFileDao()
    lateinit var userManager: UserManager
    /**
     * Cache of voices keyed by id; it is concurrent because the loader below fills it from an io
     * thread while callers may read it.
     */
    private var voiceMap: ConcurrentHashMap<Long, Voice>

    init {
        userManager = UserManager.getInstance()
        voiceMap = ConcurrentHashMap()
        // The load is asynchronous, so calls made right after construction can see an empty map;
        // each emission clears the cache and refills it from the store.
        voiceDao.getAllVoice(userid).subscribeOn(Schedulers.io()).subscribe(Consumer {
            voiceMap.clear()
            it.forEach { i -> voiceMap[i.id] = i }
        })
    }

    companion object {
        /**
         * 缓存
         */
        private var instance: VoiceManager? = null


        /**
         * Returns the cached instance only when its userId matches; any other id builds a new
         * manager that replaces it.
         */
        fun getOrCreate(userid: String): VoiceManager {
            if (instance?.userId == userid) {
                return instance!!
            }
            instance = VoiceManager(userid)
            return instance!!
        }


    }

    /**
     * 修改云音在线名
     */
    fun updateVoiceName(id: Long, voiceName: String): Single<Boolean> {
        // The id must already be cached: the rename and local store happen before the request, and
        // a missing id throws NullPointerException at the !! on the next line.
        voiceMap[id]?.name = voiceName
        voiceDao.insertVoice(voiceMap[id]!!)
        val user = userManager.userInfo
        // Errors are replaced by a default BaseResponse, so callers receive its isSuccess value
        // rather than an error signal.
        return api.updateVoiceName(
            Voice.NameBody(
                id.toString(),
                voiceName,
                user.account,
                user.account,
                user.token,
                user.tokenSecret
            )
        )
            .onErrorReturn { it.printStackTrace();BaseResponse() }
            .map { it.isSuccess }
    }

    /**
     * Sends the voice's metadata, built by toBean with the current account and tokens, to the
     * upload callback endpoint; failures map to a default BaseResponse as in updateVoiceName.
     */
    fun uploadVoice2(voice: Voice): Single<Boolean> {
        val user = userManager.userInfo
        return api.uploadCallback(
            voice.toBean(
                user.account,
                user.token,
                user.tokenSecret
            )
        )
            .onErrorReturn { it.printStackTrace();BaseResponse() }
            .map { it.isSuccess }
    }

    /**
     * 将本地文件上传到指定URL
     * @param path String
     * @param url String
     * @return Boolean
     */
    fun uploadVoice(
        path: String,
        url: String
    ): Single<Boolean> {
        AntsLog.d(tag, "uploadImage image path : $path")
        AntsLog.d(tag, "uploadImage image url : $url")
        // The Single succeeds with true only when the string given to onComplete equals url; a
        // missing file or a failed request yields false, never an error.
        return Single.create<Boolean> { emitter -> putFile(path, url, "", object :
            YiHttpManager.UploadCallback<String> {
            override fun onProgress(value: Int) {

            }

            override fun onComplete(restful: String) {
                AntsLog.d(tag, "onComplete string is $restful")
                emitter.onSuccess(restful == url)
            }

            override fun onFailure(e: Exception?) {
                e?.printStackTrace()
                emitter.onSuccess(false)
            }

        }) }.subscribeOn(Schedulers.io())

    }

    /**
     * 获取文件上传的URL
     * @param dataPath String
     * @return String
     */
    fun getUploadUrl(dataPath: String): Single<String> {
        // Fetches the address with the fixed arguments "4" and "3" for the current account; the
        // URL is read from the url field of the response data object.
        return api.getUploadAddress(userManager.userInfo.account, "4", "3")
            .onErrorReturn { it.printStackTrace();BaseResponse() }
            .map { if (it.isSuccess) {
                AntsLog.d(tag, it.data.toString())
                (it.data as JsonElement).asJsonObject["url"].asString
            } else ""  }
                .map { if (it.isNotEmpty()) {
                    // blockingGet waits on the current thread until the io-scheduled upload
                    // finishes, so this map completes only after the file has been sent or has
                    // failed.
                    val uploaded = uploadVoice(dataPath,it).blockingGet()
                    if (uploaded) {
                        it
                    }else {
                        AntsLog.e(tag, "get upload url for voice failed")
                        ""
                    }
                }else {
                    AntsLog.e(tag, "get upload url for voice failed")
                    ""
                } }
    }

    /**
     * Drops the voice from the cache and hands it to the store before the remote delete, so local
     * state changes even when the request fails.
     */
    fun deleteVoice(voice: Voice): Single<Boolean> {
        if (voiceMap.containsKey(voice.id)) {
            voiceMap.remove(voice.id)
        }
        voiceDao.updateVoiceRecord(voice)
        return api.deleteVoice(voice.id)
            .onErrorReturn {
                it.printStackTrace()
                BaseResponse()
            }
            .map { it.isSuccess }
    }

    /**
     * 获取云音列表
     */
    fun getVoiceList(withRemote: Boolean): Single<List<Voice>> {
        // Remote mode merges the server list into the cache and store; local mode returns the
        // cache as it is.
        if (withRemote) {
            return api.getVoiceList(userId, "3")
                .onErrorReturn {
                    it.printStackTrace()
                    BaseResponse()
                }
                .map {
                    // If the request fails or returns no data, the cache is left unchanged and its
                    // current contents are returned.
                    if (it.isSuccess && it.data != null) {
                        // 与远端列表合并: 已有的更新, 新的加入, 远端没有的从本地删除
                        val list = ArrayList<Long>()
                        // Snapshot of cached ids; any id still left after the loop is one the
                        // server no longer lists. Example: cache {1, 2} and remote {2, 3} updates
                        // 2, adds 3 and removes 1, returning voices 2 and 3.
                        list.addAll(Collections.list(voiceMap.keys()))
                        (it.data as List<Voice>?)?.forEach { item ->
                            if (voiceMap.containsKey(item.id)) {
                                voiceMap[item.id]!!.updateFromRemoteItem(item)
                                voiceDao.insertVoice(voiceMap[item.id]!!)
                                list.remove(item.id)
                            } else {
                                voiceMap[item.id] = item
                                voiceDao.deleteVoiceRecord(item)
                            }
                        }
                        list.forEach {
                            voiceDao.updateVoiceRecord(voiceMap[it]!!)
                            voiceMap.remove(it)
                        }
                    }
                    // Copies the values and sorts them by ascending id, so the returned list does
                    // not change when voiceMap does.
                    voiceMap.values.toMutableList().sortedWith(VoiceIdComparator())
                }
        } else {
            return Single.just(voiceMap.values.toMutableList().sortedWith(VoiceIdComparator()))
        }
    }

    /**
     * 上传文件
     * @param uploadFilePath String
     * @param uploadUrl String
     * @param file_flag String
     * @param callback UploadCallback<String>
     */
    private fun putFile(
        uploadFilePath: String,
        uploadUrl: String,
        file_flag: String,
        callback: YiHttpManager.UploadCallback<String>
    ) {
        val file = File(uploadFilePath)
        // A missing file is reported through the callback synchronously, and no request is made.
        if (!file.exists()) {
            callback.onFailure(Exception("File not exists "))
            return
        }
        val fileRequestBody = FileRequestBody(file, null, callback)
        val request =
            Request.Builder().headers(Headers.of("Content-Type", "")).put(fileRequestBody).url(
                uploadUrl
            ).build()
        // A new client with a 10 second connect timeout is built for each upload.
        val okHttpClient =
            OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build()
        val newCall = okHttpClient.newCall(request)
        // The call runs asynchronously; the response reaches callback through VoiceUploadCallback,
        // which also receives this manager and the target URL.
        newCall.enqueue(VoiceUploadCallback(callback, this, uploadUrl))
    }

    /**
     * Streams a file as a request body and takes its length from the file.
     */
    class FileRequestBody(
        private val file: File,
        private val contentType: MediaType?,
        callback: YiHttpManager.UploadCallback<String>?
    ) : RequestBody() {
        /**
         * The callback is held only weakly, so this body does not keep it alive.
         */
        private val mCallbackWeak = WeakReference(callback)

        override fun contentType(): MediaType? {
            return contentType
        }

        override fun contentLength(): Long {
            return file.length()
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            val totalSize = contentLength()
            val reader = file.inputStream()
            var read: Int
            var progress: Long = 0
            val buffer = ByteArray(8192)
            val handler = Handler(Looper.getMainLooper())
            // Copies the file in 8 KB chunks until read returns -1; an empty file exits at once,
            // so a totalSize of 0 is never divided by.
            while (-1 != reader.read(buffer, 0, buffer.size).also { read = it }) {
                sink.write(buffer, 0, read)
                // The percentage is logged before the chunk is added to progress, so it reflects
                // bytes already sent: for a 20000-byte file the logs read 0, 40 and 81.
                AntsLog.d("VoiceManager", " progress: ${(progress * 100 / totalSize).toInt()}")
                handler.post {
                }
                progress += read
            }
            reader.close()
        }

    }
}
