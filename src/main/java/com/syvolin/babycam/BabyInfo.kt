/*
 * Holds a baby's profile as exchanged with the server and manages its cached avatar image. Fields
 * marked @Expose travel as JSON through the Gson set up in BabyHttp, while the cache path,
 * switches and recording times stay local. The avatar path is derived from CACHE_DIR and babyId.
 * loadAvatar shows either that file or the remote URL; after a remote load it hands the bitmap to
 * ImageDownTask, and updateAvatarCache can overwrite the file from another one. toBean produces a
 * signed BabyInfoBean for upload.
 */
package com.syvolin.babycam

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.syvolin.babycam.util.CircularTransform
import com.syvolin.base.http.ApiHeaders
import com.syvolin.base.util.FileUtils

import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.Serializable
import java.util.TreeMap
import java.util.concurrent.ExecutionException

/**
 * 宝宝数据信息
 */
class BabyInfo : Serializable {
    /**
     * 宝宝头像url
     */
    @Expose
    @SerializedName("headImg")
    var avatarUrl = ""

    /**
     * 头像缓存路径
     */
    var avatarPath: String = ""

    /**
     * 宝宝小名
     */
    @Expose
    @SerializedName("name")
    var nickName = ""

    /**
     * 性别 0：男；1：女
     */
    @Expose
    var gender: Int = 0

    /**
     * 出生日期
     */
    @Expose
    @SerializedName("birth")
    var birthDay: Long = System.currentTimeMillis()

    /**
     * 宝宝的id
     */
    @Expose
    @SerializedName("id")
    var babyId: Long = BABYID_NOTSET

    /**
     * toBean signs this value under both "userid" and "userId".
     */
    @Expose
    @SerializedName("userId")
    var userId: String = ""


    /**
     * 日记开关
     */
    var diarySwitch: Int = 0

    /**
     * 睡眠视频开关
     */
    var sleepVideoSwitch: Int = 0

    /**
     * 录像开始时间
     */
    var recordStartTime : String = ""

    /**
     * 录像结束时间
     */
    var recordEndTime : String = ""

    /**
     * 计算并保存头像本地路径
     */
    fun generateAvatarPath(context: Context) {
        // For babyId 42 the directory is "baby" + separator + "42". An unset id yields "-1" as the
        // last part, so call this after babyId is known. Changing CACHE_DIR affects only later
        // calls.
        val dir = BabyInfo.CACHE_DIR + File.separator + babyId.toString()
        avatarPath = FileUtils.createFilePath(context, dir,"avatar.jpg")
    }

    /**
     * Blocks the calling thread until Glide finishes, so it must run off the main thread. Load
     * failures surface through the exceptions declared for get().
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun getAvatarDrawable(context : Context, width : Int, height : Int) : Drawable {
        // The URL is used only when no cached file exists and a URL is present. Otherwise the
        // local path is loaded, even if that file is missing.
        if (!File(avatarPath).exists() && avatarUrl.length != 0) {
            return Glide.with(context).asDrawable().load(avatarUrl)
                .apply(RequestOptions().error(
                    R.drawable.baby_default_avatar).placeholder(R.drawable.baby_default_avatar).centerCrop()).submit(width, height).get()
        } else {
            return Glide.with(context).asDrawable().load(avatarPath)
                .apply(RequestOptions().error(
                    R.drawable.baby_default_avatar).placeholder(R.drawable.baby_default_avatar).centerCrop()).submit(width, height).get()
        }
    }

    /**
     * 显示头像
     */
    fun loadAvatar(context: Context, view: ImageView) {
        loadAvatar(context, view, false)
    }

    /**
     * Builds a sorted map mirroring the bean's fields plus seq and timestamp, then signs it with
     * token + "&" + tokenSecret, the same secret form the BabyHttp interceptor uses. The timestamp
     * placed in the bean is the one that was signed, so the signed input can be rebuilt from the
     * bean.
     */
    fun toBean(userToken: String, userTokenSecret : String, needAvatar : Boolean): BabyInfoBean {
        val map = TreeMap<String, String>()
        val timeStamp = System.currentTimeMillis()
        // Gson sets fields by reflection and can store null despite the non-null Kotlin type, so
        // this resets it before use.
        if (avatarUrl == null) {
            avatarUrl = ""
        }
        // With an empty URL and needAvatar set to true, headImg is still signed, as an empty
        // string.
        if (!TextUtils.isEmpty(avatarUrl) || needAvatar) {
            map["headImg"] = avatarUrl
        }
        map["name"] = nickName
        map["gender"] = gender.toString()
        map["birth"] = birthDay.toString()
        map["id"] = babyId.toString()
        // The two spellings are separate keys in the case-sensitive TreeMap, so both enter the
        // signature.
        map["userid"] = userId
        map["userId"] = userId
        map["seq"] = "1"
        map["timestamp"] = timeStamp.toString()
        val secret = userToken + "&" + userTokenSecret
        val hmac = ApiHeaders.helper.computeHmac(map, secret)
        return BabyInfoBean(babyId, nickName, avatarUrl, gender, userId, birthDay, timeStamp, hmac)
    }

    override fun toString(): String {
        return "BabyInfo(avatarUrl='$avatarUrl', avatarPath='$avatarPath', nickName='$nickName', gender=$gender, birthDay=$birthDay, babyId=$babyId, userId='$userId', diarySwitch=$diarySwitch, sleepVideoSwitch=$sleepVideoSwitch, recordStartTime='$recordStartTime', recordEndTime='$recordEndTime')"
    }

    /**
     * 加载头像
     * @param needRefresh 为true时不使用本地缓存，从远端加载
     */
    fun loadAvatar(context: Context, view: ImageView, needRefresh: Boolean) {
        if (TextUtils.isEmpty(avatarPath)) {
            generateAvatarPath(context)
        }
        var needLoadFromRemote = true
        // If the file exists and needRefresh is false, the local file is shown. If the file is
        // missing or needRefresh is true, the remote URL is used, or the default image when there
        // is no URL.
        if (File(avatarPath).exists() && !needRefresh) {
            needLoadFromRemote = false
        }
        Log.i("BabyInfo", "load avatar " + nickName + " avatar path " + avatarPath + " remote is " + needLoadFromRemote)
        if (needLoadFromRemote) {
            if (!TextUtils.isEmpty(avatarUrl)) {
                Log.i("BabyInfo", "load avatar from url $avatarUrl")
                // The cached file serves as a thumbnail while the URL loads.
                Glide.with(context).asBitmap().thumbnail(
                    Glide.with(context).asBitmap().load(avatarPath)
                )
                    .load(avatarUrl)
                    .apply(
                        RequestOptions().error(
                            R.drawable.baby_default_avatar
                        ).placeholder(
                            R.drawable.baby_default_avatar
                        )
                            .transform(CircularTransform()))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onResourceReady(
                            resource: Bitmap?,
                            model: Any,
                            target: Target<Bitmap>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (resource != null) {
                                // After a successful remote load, the bitmap and the recomputed
                                // cache path go to ImageDownTask. Returning false lets Glide still
                                // place the image into the view.
                                val task = ImageDownTask()
                                generateAvatarPath(context)
                                task.execute(avatarPath, resource)
                            }
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?, model: Any,
                            target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }
                    }).into(view)
            } else {
                // With no URL, the default avatar is shown with the same circular transform.
                Glide.with(context).asBitmap().load(
                    R.drawable.baby_default_avatar
                )
                    .apply(RequestOptions().transform(CircularTransform())
                    )
                    .into(view)
            }
        } else {
            // The memory cache is skipped, so the file is loaded again rather than reused from an
            // in-memory copy.
            Glide.with(context).asBitmap().load(avatarPath).listener(object : RequestListener<Bitmap> {
                override fun onResourceReady(resource: Bitmap?,
                                             model: Any,
                                             target: Target<Bitmap>,
                                             dataSource: DataSource,
                                             isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onLoadFailed(e: GlideException?,
                                          model: Any,
                                          target: Target<Bitmap>,
                                          isFirstResource: Boolean): Boolean {
                    // Deleting a cached file that failed to load makes the next call take the
                    // remote branch.
                    val file = File(avatarPath)
                    if (file.exists()) {
                        file.delete()
                    }
                    return false
                }
            }).apply(RequestOptions().skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .error(R.drawable.baby_default_avatar)
                .placeholder(R.drawable.baby_default_avatar)
                .transform(CircularTransform()))
                .into(view)
        }
    }

    /**
     * 用给定文件更新头像缓存
     */
    fun updateAvatarCache(file : String) {
        // Copies on an IO thread and returns at once. avatarPath is read only when the task runs,
        // and nothing is copied if it is still empty.
        Schedulers.io().scheduleDirect {
            if (!avatarPath.isEmpty()) {
                FileUtils.copyFile(File(file), avatarPath)
            }
        }
    }

    /**
     * 更新基础信息
     */
    fun updateBasicInfo(babyInfo : BabyInfo) {
        // Copies only these four fields; the id, userId, local path, switches and recording times
        // are kept.
        avatarUrl = babyInfo.avatarUrl
        nickName = babyInfo.nickName
        gender = babyInfo.gender
        birthDay = babyInfo.birthDay
    }

    companion object {
        /**
         * MALE and FEMALE are the values stored in gender.
         */
        @JvmStatic
        var MALE = 0
        @JvmStatic
        var FEMALE = 1
        /**
         * BABYID_NOTSET is the default babyId until a real id is assigned.
         */
        @JvmStatic
        val BABYID_NOTSET :Long = -1L

        @JvmStatic
        var CACHE_DIR = "baby"
    }
}
