package com.dorvania.yicamera.alert

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Pair
import com.decoder.util.DateUtil
import com.dorvania.yicamera.R
import com.dorvania.yicamera.bean.AlertInfo
import com.dorvania.yicamera.util.FileUtils
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File

/**
 * One alert of the alert_info table (AlertDaoImpl maps each property to its column). Picture and
 * video URLs are comma-separated lists; each picture URL pairs with the password at the same
 * index of picPassword.
 */
class Alert() : Parcelable {
    var alertKind: Int = 0
    var userId: String? = null
    var deviceUid: String? = null
    /** Milliseconds. */
    var time: Long = 0
    var type: Int = 0
    var subType: Int = 0
    var videoUrls: String? = null
    var picUrls: String? = null
    /** Milliseconds; the media URLs stop working after it. */
    var expireTime: Long = 0
    var sequence: Int = 0
    var extra: Int = 0
    var isUnread: Boolean = false
    var status: Int = 0
    var videoPassword: String? = null
    var picPassword: String? = null
    var uniqueKey: String? = null
    var alertId: String? = null
    var faceInfo: String? = null

    @Transient
    var isSelected: Boolean = false

    /** The first picture URL with its password, or null when the alert has no picture. */
    val firstPair: Pair<String, String>?
        get() = picPairs.firstOrNull()

    /** Every picture URL with the password at the same index. */
    val picPairs: List<Pair<String, String>>
        get() {
            val urls = splitList(picUrls)
            val passwords = splitList(picPassword)
            return urls.mapIndexed { i, url -> Pair(url, if (i < passwords.size) passwords[i] else (passwords.lastOrNull() ?: "")) }
        }

    val isExpired: Boolean
        get() = System.currentTimeMillis() > expireTime

    /** An alert that carries face information is kept with its face picture. */
    val isArchived: Boolean
        get() = !TextUtils.isEmpty(faceInfo)

    val isFaceAlert: Boolean
        get() = alertKind == 23 || alertKind == typeFace()

    /** Nothing is being fetched for this alert, so a tap may start a download. */
    val isStatusDone: Boolean
        get() = status != statusLoading()

    val faceCount: Int
        get() {
            if (faceInfo == null) return 0
            return try {
                (JSONTokener(faceInfo).nextValue() as JSONObject).optInt("faceCount", 0)
            } catch (e: Exception) {
                0
            }
        }

    fun hasMedia(): Boolean = !TextUtils.isEmpty(videoUrls)

    /** Re-reads the face information and tells whether the alert is archived. */
    fun updateArchived(): Boolean = isArchived

    /** After a refresh from the server nothing is loading any more. */
    fun updateState() {
        status = statusIdle()
    }

    fun isSameAlert(other: Alert?): Boolean {
        return other != null && other.deviceUid == deviceUid && other.time == time && other.alertKind == alertKind
    }

    private fun mediaDir(): String = "ivCache" + File.separator + DateUtil.formatToEventDateStyle(time)

    fun getVideoPath(context: Context): String =
        FileUtils.createFilePath(context, mediaDir(), deviceUid + "_" + time + ".mp4")

    fun getPicPathSingle(context: Context): String =
        FileUtils.createFilePath(context, mediaDir(), deviceUid + "_" + time + ".png")

    /** The position-th picture of a multi-picture alert, where the alert screen downloads it. */
    fun getPicPath(context: Context, position: Int): String =
        FileUtils.createFilePath(context, mediaDir(), deviceUid + "_" + time + "_" + position + ".png")

    fun getAllPicPath(context: Context): String =
        FileUtils.createFilePath(context, mediaDir(), deviceUid + "_" + time + "_all.png")

    fun getRelativeTime(context: Context): String =
        DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Alert) return false
        return uniqueKey == other.uniqueKey
    }

    override fun hashCode(): Int = uniqueKey?.hashCode() ?: 0

    // The alert lists hand an alert to the video screen in the "alertInfo" extra; isSelected is
    // the list's own state and stays behind.
    private constructor(parcel: Parcel) : this() {
        alertKind = parcel.readInt()
        userId = parcel.readString()
        deviceUid = parcel.readString()
        time = parcel.readLong()
        type = parcel.readInt()
        subType = parcel.readInt()
        videoUrls = parcel.readString()
        picUrls = parcel.readString()
        expireTime = parcel.readLong()
        sequence = parcel.readInt()
        extra = parcel.readInt()
        isUnread = parcel.readInt() == 1
        status = parcel.readInt()
        videoPassword = parcel.readString()
        picPassword = parcel.readString()
        uniqueKey = parcel.readString()
        alertId = parcel.readString()
        faceInfo = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(alertKind)
        dest.writeString(userId)
        dest.writeString(deviceUid)
        dest.writeLong(time)
        dest.writeInt(type)
        dest.writeInt(subType)
        dest.writeString(videoUrls)
        dest.writeString(picUrls)
        dest.writeLong(expireTime)
        dest.writeInt(sequence)
        dest.writeInt(extra)
        dest.writeInt(if (isUnread) 1 else 0)
        dest.writeInt(status)
        dest.writeString(videoPassword)
        dest.writeString(picPassword)
        dest.writeString(uniqueKey)
        dest.writeString(alertId)
        dest.writeString(faceInfo)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Alert> = object : Parcelable.Creator<Alert> {
            override fun createFromParcel(parcel: Parcel): Alert = Alert(parcel)
            override fun newArray(size: Int): Array<Alert?> = arrayOfNulls(size)
        }

        // The server's limit on alerts returned per query.
        const val subTypeTen = 10

        const val typeMotion = 1
        const val typeMotionLinked = 2
        const val typeSensorOpenAlt = 3
        const val typeBabyCryAlt = 5
        const val typeBabyCryLinked = 6
        const val TYPE_MOTION_PRIMARY = 7
        const val typeMotionSecondaryAlt = 8
        const val typeBabyCry = 9
        const val typeSoundAlt = 10
        const val typeHumanTrack = 11
        const val typeHumanAltLinked = 12
        const val typeDoorbell = 13
        const val typeFaceAlt = 14
        const val typeSensorAlt = 15
        const val typeHumanLinkedTwo = 16
        const val typePir = 17
        const val typeDoorbellAlt = 23
        const val typeFaceLinkedAlt = 24

        @JvmStatic
        fun typeFace(): Int = typeFaceLinkedAlt

        @JvmStatic fun statusIdle(): Int = 0
        @JvmStatic fun statusLoading(): Int = 1
        @JvmStatic fun statusLoaded(): Int = 2
        @JvmStatic fun statusDownloaded(): Int = 3
        @JvmStatic fun statusLoadFailed(): Int = 4

        /** Alerts older than this (ms) are neither kept nor shown: the last seven days. */
        @JvmStatic
        val subTypeNineteen: Long
            get() = AlertInfo.getWeekAgoMillis()

        @JvmStatic
        fun minTime(): Long = subTypeNineteen

        /** The same alert as the Alerts tab's list keeps it (bean.AlertInfo), for the alert video screen. */
        @JvmStatic
        fun from(info: AlertInfo): Alert {
            val alert = Alert()
            alert.alertKind = info.category
            alert.deviceUid = info.uid
            alert.time = info.time
            alert.type = info.yiType
            alert.subType = info.yiSubType
            alert.videoUrls = info.videoUrl
            alert.picUrls = info.imageUrl
            alert.videoPassword = info.remark
            alert.picPassword = info.secondaryImageUrl
            alert.expireTime = info.durationMillis
            alert.isUnread = !info.read
            alert.uniqueKey = info.alertTag
            alert.alertId = info.alertId
            alert.faceInfo = info.message
            return alert
        }

        private fun splitList(value: String?): List<String> =
            if (TextUtils.isEmpty(value)) emptyList() else value!!.split(",").filter { it.isNotEmpty() }

        /** The text and the icon that show an alert of this kind. */
        @JvmStatic
        fun getTypeResources(kind: Int): IntArray {
            // The kinds parseAlerts gives: 1/2 motion, 3/4 person, 5/6 baby crying, 7/8 motion (type
            // 2), 9/10 motion tracking, 11/12 abnormal sound, 13/14 doorbell ring, 21/22 PIR motion,
            // 23/24 face.
            return when (kind) {
                1, 2, 7, 8, 9, 10, 21, 22 ->
                    intArrayOf(R.string.alert_kind_motion, R.drawable.ic_alert_kind_motion)
                3, 4 ->
                    intArrayOf(R.string.alert_kind_human, R.drawable.ic_alert_kind_human)
                5, 6, 11, 12 ->
                    intArrayOf(R.string.alert_kind_sound, R.drawable.ic_alert_kind_sound)
                23, 24 ->
                    intArrayOf(R.string.alert_kind_face, R.drawable.ic_alert_kind_face)
                13, 14 ->
                    intArrayOf(R.string.alert_kind_doorbell, R.drawable.ic_alert_kind_doorbell)
                else ->
                    intArrayOf(R.string.alert_kind_other, R.drawable.ic_alert_kind_other)
            }
        }

        /**
         * One alert per element of the server's list, for userId. Within each type an alert without
         * a video gets the odd kind and one with a video the next even kind.
         */
        @JvmStatic
        fun parseAlerts(userId: String?, array: JSONArray?): List<Alert> {
            val alerts = ArrayList<Alert>()
            if (array == null) return alerts
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val alert = Alert()
                alert.userId = userId
                alert.deviceUid = item.optString("uid")
                alert.time = item.optLong("time")
                alert.type = item.optInt("type")
                alert.subType = item.optInt("sub_type")
                alert.picUrls = item.optString("pic_urls")
                alert.videoUrls = item.optString("video_urls")
                alert.picPassword = item.optString("pic_pwd")
                alert.videoPassword = item.optString("video_pwd")
                alert.alertId = item.optString("id")
                val noVideo = alert.videoUrls == ""
                var kind = 0
                when (alert.type) {
                    0 -> when (alert.subType) {
                        1 -> kind = if (noVideo) 1 else 2
                        2 -> kind = if (noVideo) 3 else 4
                        3 -> kind = if (noVideo) 5 else 6
                        4 -> kind = if (noVideo) 9 else 10
                        5 -> kind = if (noVideo) 11 else 12
                        6 -> kind = if (noVideo) 21 else 22
                        7 -> {
                            kind = if (noVideo) 23 else 24
                            alert.faceInfo = item.optString("message")
                        }
                    }
                    2 -> when (alert.subType) {
                        1 -> kind = if (noVideo) 7 else 8
                        3 -> kind = if (alert.picUrls == "") 14 else 13
                        4 -> kind = if (noVideo) 15 else 16
                    }
                    3 -> if (alert.subType == 1) kind = 101
                    0x200 -> when (alert.subType) {
                        0x201 -> kind = 17
                        0x202 -> kind = 18
                        0x301 -> kind = 20
                    }
                    0x100 -> kind = 20
                    0x400 -> kind = if (alert.subType == 0x401) 19 else 20
                }
                alert.alertKind = kind
                alert.status = statusIdle()
                alert.isUnread = true
                // The media URLs stay valid for nine minutes after they were fetched.
                alert.expireTime = System.currentTimeMillis() + 9 * 60 * 1000
                alert.uniqueKey = kind.toString() + "_" + alert.deviceUid + "_" + alert.time
                alerts.add(alert)
            }
            return alerts
        }
    }
}
