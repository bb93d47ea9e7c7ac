/*
 * Models a recorded baby voice clip as listed by the server and builds signed request bodies for
 * it. Gson maps the exposed fields, while fileSize and path have no @Expose and live only on the
 * client side. toBean and NameBody both put their request parameters into a TreeMap, so the keys
 * are sorted, then sign that map with ApiHeaders.helper.computeHmac using the token and secret
 * joined by "&". Each body carries the same values that went into the signed map. getAvailablePath
 * prefers a file on disk over the remote URL.
 */
package com.syvolin.babycam.voice

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.syvolin.base.http.ApiHeaders
import java.io.File
import java.util.TreeMap

class BabyVoice {
    var fileSize: Int = 0

    @Expose
    @SerializedName("fileUrl")
    var url: String = ""

    @Expose
    @SerializedName("id")
    var id: Long = 0

    @Expose
    @SerializedName("name")
    var name: String = ""

    @Expose
    @SerializedName("playDuration")
    var length: Int = 0

    @Expose
    var createTime: Long = 0

    @Expose
    @SerializedName("userid")
    var userid: String = ""

    var path: String = ""

    /**
     * 如果本地path有效，就返回本地path
     * 否则，接着检查远端url是否可以访问，返回url
     */
    fun getAvailablePath(): String {
        // An empty path is skipped before the file system is touched, and a path to a missing file
        // falls through to the URL.
        if (path.isEmpty().not() && File(path).exists()) {
            return path
        } else if (checkUrlValid()) {
            return url
        }
        return ""
    }

    /**
     * Returns true unconditionally, so getAvailablePath returns url whenever no local file exists,
     * even when url is empty.
     */
    fun checkUrlValid(): Boolean {
        return true
    }

    fun toBean(userAccount: String, userToken: String, userTokenSecret: String): BabyVoiceBean {
        val param = TreeMap<String, String>()
        // A single timestamp is used for both the signed map and the body, so the two match.
        val timestamp = System.currentTimeMillis()
        param["fileSize"] = fileSize.toString()
        param["fileUrl"] = url
        param["name"] = name.toString()
        param["playDuration"] = length.toString()
        // sourceType and seq are fixed literals, and the body below repeats the same values.
        param["sourceType"] = "20"
        param["userid"] = userAccount
        param["seq"] = "1"
        param["timestamp"] = timestamp.toString()

        // The HMAC key is the user token and token secret joined by "&".
        val signature = "$userToken&$userTokenSecret"
        val hmac = ApiHeaders.helper.computeHmac(param, signature)

        return BabyVoiceBean(
            fileSize = fileSize.toString(),
            fileUrl = url,
            name = name,
            playDuration = length.toString(),
            sourceType = "20",
            userid = userAccount,
            seq = "1",
            timestamp = timestamp.toString(),
            hmac = hmac
        )
    }

    /**
     * Copies only name and url; id, length, fileSize, path and the other fields keep their current
     * values.
     */
    fun updateFromRemoteItem(babyVoice: BabyVoice) {
        this.name = babyVoice.name
        this.url = babyVoice.url
    }

    open class BabyVoiceBean(
        @Expose
        var fileSize: String,
        @Expose
        var fileUrl: String,
        @Expose
        var name: String,
        @Expose
        var playDuration: String,
        @Expose
        var sourceType: String,
        @Expose
        var userid: String,
        @Expose
        var seq: String,
        @Expose
        var timestamp: String,
        @Expose
        var hmac: String
    )

    open class NameBody(
        id: String,
        name: String,
        userAccount: String,
        userToken: String,
        userTokenSecret: String
    ) {
        @Expose
        var id: String = id

        @Expose
        var name: String = name

        @Expose
        var seq: String = "1"

        @Expose
        lateinit var userid: String

        @Expose
        lateinit var timestamp: String

        @Expose
        lateinit var hmac: String

        /**
         * Runs after the property initializers above, so id, name and seq are already set when
         * they go into the map; the timestamp is read once and reused for both the field and the
         * signature.
         */
        init {
            val param = TreeMap<String, String>()
            userid = userAccount
            timestamp = System.currentTimeMillis().toString()
            param["id"] = this.id
            param["name"] = this.name
            param["userid"] = userAccount
            param["seq"] = seq
            param["timestamp"] = timestamp
            val signature = "$userToken&$userTokenSecret"
            hmac = ApiHeaders.helper.computeHmac(param, signature)
        }
    }
}
