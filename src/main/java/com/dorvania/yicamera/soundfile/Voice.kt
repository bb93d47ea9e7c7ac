/*
 * Models a voice clip that is exchanged as JSON through Gson annotations and exposed to the player
 * through VoiceInfo. A clip resolves to its local file when that file exists, and otherwise to its
 * url. toBean and NameBody build request bodies. Each collects the request fields into a TreeMap,
 * signs them with the user's token and secret joined by '&', and stores the result as hmac beside
 * those same values.
 */
package com.dorvania.yicamera.soundfile

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.syvolin.base.http.ApiHeaders
import com.syvolin.yiplayer.VoiceInfo
import java.io.File
import java.io.Serializable
import java.util.TreeMap

@Keep
open class Voice : Serializable, VoiceInfo  {

    @Expose
    @SerializedName(value = "id")
    var id: Long = 0L


    /**
     * Serialized as contentLength; toBean sends it as a string.
     */
    @Expose
    @SerializedName(value = "contentLength")
    var fileSize: Int = 0

    @Expose
    @SerializedName(value = "name")
    var name: String = ""

    /**
     * Unlike the exposed fields, it has no Gson annotations; getAvailablePath prefers it when the
     * file exists.
     */
    var path: String = ""

    @Expose
    @SerializedName(value = "url")
    var url: String = ""


    // url 和 path 哪个有效
    fun getAvailablePath(): String {
        // A non-empty path is used only while its file is still on disk. An empty result means
        // neither the path nor the url was chosen.
        if (!path.isEmpty() && File(path).exists()) {
            return path
        }
        if (checkUrlValid()) {
            return url
        }
        return ""
    }

    fun checkUrlValid(): Boolean {
        return true
    }

    @Expose
    var description: String? = ""

    /**
     * Serialized as duration and returned by getDuration.
     */
    @Expose
    @SerializedName(value = "duration")
    var length: Int = 0

    /**
     * Serialized under the JSON name refId, not userid.
     */
    @Expose
    @SerializedName(value = "refId")
    var userid: String = ""

    @Expose
    var createTime: Long = 0L

    /**
     * Copies only name and url from a remote record. The id, path, size, duration and other fields
     * keep their local values.
     */
    fun updateFromRemoteItem(voice: Voice) {
        this.name = voice.name
        this.url = voice.url
    }

    /**
     * Request body for renaming a voice. The constructor fills every field except seq and then
     * signs them.
     */
    @Keep
    class NameBody {
        // 用来更新name
        constructor(id: String, name: String, refId: String, userAccount: String, userToken: String, userTokenSecret: String) {

            this.id = id
            this.name = name
            this.refId = refId
            this.userid = userAccount
            this.timestamp = System.currentTimeMillis().toString()

            // timestamp is lateinit and is read here, so it must be assigned above first or the
            // read throws. seq keeps its default "1".
            var t: TreeMap<String, String> = TreeMap()
            t["id"] = id
            t["name"] = name
            t["userid"] = userAccount
            t["refId"] = refId
            t["seq"] = seq
            t["timestamp"] = timestamp

            val signKey = userToken + "&" + userTokenSecret

          this.hmac = ApiHeaders.helper.computeHmac(t, signKey)
        }

        @Expose
        var id = ""

        @Expose
        var name = ""

        @Expose
        var seq = "1"

        @Expose
        lateinit var timestamp : String

        @Expose
        var refId = ""

        @Expose
        lateinit var userid : String


        @Expose
        lateinit var hmac : String

    }

    /**
     * Builds an upload body. fileSize and length become the strings contentLength and duration,
     * serviceType is fixed at "3", description is empty, and the account fills both refId and
     * userid. The values passed to VoiceBean match the signed map, so changing one without the
     * other makes the hmac cover different data.
     */
    fun toBean(userAccount: String, userToken: String, userTokenSecret: String) : VoiceBean {
        var t: TreeMap<String, String> = TreeMap()
        val timestamp_ = System.currentTimeMillis()

        t["contentLength"] = fileSize.toString()
        t["url"] = url
        t["name"] = name
        t["duration"] = length.toString()
        t["serviceType"] = "3"
        t["userid"] = userAccount
        t["refId"] = userAccount
        t["description"] = ""
        t["seq"] = "1"
        t["timestamp"] = timestamp_.toString()

        val signKey = userToken + "&" + userTokenSecret

        val hmac = ApiHeaders.helper.computeHmac(t, signKey)

        return VoiceBean(fileSize.toString(), url, name, "", length.toString(), "3", userAccount, userAccount,
                            "1", timestamp_.toString(), hmac)
    }

    override fun getVoiceId(): String {
       return this.id.toString()
    }

    override fun getVoiceName(): String {
       return this.name
    }

    override fun getDuration(): Int {
        return this.length
    }


    /**
     * Holds the upload fields toBean signs, all as strings.
     */
    @Keep
    class VoiceBean {
        constructor(contentLength: String,
                    url: String,
                    name: String,
                    description: String,
                    duration: String,
                    serviceType: String,
                    refId: String,
                    userid: String,
                    seq: String,
                    timestamp: String,
                    hmac: String  ) {
            this.contentLength = contentLength
            this.url = url
            this.name = name
            this.description = description
            this.duration = duration
            this.serviceType = serviceType
            this.refId = refId
            this.userid = userid
            this.seq = seq
            this.timestamp = timestamp
            this.hmac = hmac
        }


        @Expose
        var contentLength = "0"

        @Expose
        var url = ""

        @Expose
        var name = ""

        @Expose
        var description = ""

        @Expose
        var duration = "0"

        @Expose
        var serviceType = "1"

        @Expose
        var refId = ""

        @Expose
        var userid = ""


        @Expose
        var seq = "1"  //请求流水号

        @Expose
        var timestamp = ""

        @Expose
        var hmac = ""
    }
}
