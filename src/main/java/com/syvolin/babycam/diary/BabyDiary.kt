/*
 * Models one diary entry, whose type also marks placeholder rows, and derives a cached thumbnail
 * path and a signed request bean from it. toBean puts the request fields into a TreeMap, so they
 * are ordered by key, and signs that map with the user token and secret. It then copies the same
 * values into a BabyDiaryBean.
 */
package com.syvolin.babycam.diary

import android.content.Context
import com.alibaba.fastjson.annotation.JSONField
import com.alibaba.fastjson.serializer.SerializerFeature
import com.google.gson.annotations.Expose
import com.syvolin.base.http.ApiHeaders
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.util.ImageUtils
import java.io.File
import java.io.Serializable
import java.util.TreeMap

/**
 * 宝宝日记实体
 */
class BabyDiary : Serializable {
    var babyId: Long = 0
    var id: Long = 0
    var createTime: Long = 0
    var sourceType = 0
    /**
     * The adapter picks its row layout from this value; content rows keep the default, and the
     * companion's other values mark placeholder rows.
     */
    var type: Int = BABY_DIARY_CONTENT

    /**
     * 头部日期
     */
    var headId: Long = 0

    /**
     * 日记描述
     */
    @field:JSONField(serialzeFeatures = [SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNullStringAsEmpty])
    var description: String? = ""
    /**
     * 日记图片
     */
    var imageUrl = ""

    /**
     * 用户id
     */
    var userId = ""

    /**
     * 设备uid
     */
    var devUid = ""

    /**
     * The adapter passes this along with imageUrl when it loads the picture.
     */
    var nonce = ""

    /**
     * Without a context there is no path; otherwise the folder is CACHE_DIR_STR plus the ISO date
     * of createTime, and devUid "A1" with createTime 1000 gives the file "A1_1000.jpg".
     */
    fun getThumbnailLocalPath(context: Context?): String? {
        return if (context == null) {
            null
        } else ImageUtils.getFilePath(context, CACHE_DIR_STR + File.separator + DateUtils2.formatIsoDate(createTime), devUid.toString() + "_" + createTime + ".jpg")
    }

    fun toBean(userAccount: String, userToken: String, userTokenSecret: String) : BabyDiaryBean {
        // One timestamp feeds both the signed map and the bean, so the signature covers the values
        // that are sent; a null description becomes empty in both.
        var timestamp = "${System.currentTimeMillis()}"
        val map = TreeMap<String, String>()
        map["seq"] = "1"
        map["timestamp"] = timestamp
        map["id"] = id.toString()
        map["userid"] = userAccount
        map["babyId"] = babyId.toString()
        map["description"] = description ?: ""

        // The signing key is the token and the secret joined by "&".
        var params = "$userToken&$userTokenSecret"
        val hmac = ApiHeaders.helper.computeHmac(map, params)
        return BabyDiaryBean("1", timestamp,id.toString(), userAccount,babyId.toString(), description ?: "", hmac)
    }

    open class BabyDiaryBean(
            /**
             * 序号
             */
            @field:Expose var seq: String,
            /**
             * 时间戳
             */
            @field:Expose var timestamp: String,
            /**
             * 日记id
             */
            @field:Expose var id: String,
            /**
             * 用户账号
             */
            @field:Expose var userid: String,
            /**
             * 宝宝编号
             */
            @field:Expose var babyId: String,
            /**
             * 日记描述
             */
            @field:Expose var description: String,
            /**
             * 签名
             */
            @field:Expose var hmac: String)

    /**
     * 日记日历统计
     */
    open class BabyDiaryCalendar(
            /**
             * 宝宝编号
             */
            babyId: Long,
            /**
             * 日记生成日期
             */
            date: Long,
            /**
             * 持有数量
             */
            count: Int) {
        @field:Expose
        var babyId: Long = babyId
        @field:Expose
        var date: Long = date
        @field:Expose
        var count: Int = count
    }

    /**
     * Row types are 0 no service, 1 empty, 2 content and -1 expired; the adapter compares item
     * types with these, and only this class can reassign them.
     */
    companion object {
        val BABY_DIARY_NO_SERVICE = 0
        var BABY_DIARY_EMPTY = 1
            private set
        var BABY_DIARY_CONTENT = 2
            private set
        var BABY_DIARY_EXPIRED = -1
            private set
        var CACHE_DIR_STR = "ivCache"
            private set
    }
}
