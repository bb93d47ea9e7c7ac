/*
 * Holds one camera alert (device ids, timestamp, category, push state, media URLs) and passes it
 * between Android components as a Parcel. compareTo sorts lists of alerts newest first.
 * isSameAlert decides whether two records describe one event, and matchesPush links an incoming
 * push, given as a device uid and a timestamp, to this alert through the DeviceManager lookup.
 * shouldNotify and isPushTimeout share push timing state: lastCheckTime throttles checks and
 * lastPushTime bounds the wait for a push. Local video and image files go under an ivCache folder
 * named by the alert's event date.
 */
package com.dorvania.yicamera.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.decoder.util.DateUtil;
import com.syvolin.log.AntsLog;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AlertInfo implements Parcelable, Comparable<AlertInfo> {
    /**
     * Numeric alert kind; isEventCategory and isSameAlert each test it against their own fixed
     * sets of values.
     */
    public int category;

    public String uid;
    public long time;
    public String did;
    public int yiType;
    public int yiSubType;
    public String message;

    public String originalTime;

    public String pushTitle = "";
    public String pushContent = "";

    public String eventDesc = "";
    public String videoUrl;
    public String imageUrl;
    public long durationMillis;
    /**
     * Read by isPushTimeout, which reports a timeout once more than 10000 ms have passed since
     * this moment.
     */
    public long lastPushTime;
    public int count;
    public boolean read;
    public boolean handled;
    /**
     * Values 0 and 4 count as pending in isPushPending. 0 makes shouldNotify pass on every call,
     * and 3 makes it always fail.
     */
    public int pushStatus;
    public String remark;
    public String secondaryImageUrl;
    public String alertId;
    public String alertTag = "";
    public int version;
    public boolean pushEnabled = true;
    /** Download state of the alert's picture and video (0: not fetched). */
    public int picState;
    public int videoState;
    /** Where a remote (Mi home) alert came from and its event type. */
    public String source;
    public String videoKey;
    public int eventType;

    public static String getCacheRoot(Context context) {
        return FileUtils.getCacheBaseDir(context) + "ivCache";
    }

    /**
     * Parses today's compact date with 235959 appended back to millis, then subtracts
     * DateUtils.WEEK_IN_MILLIS (seven days), so the cut-off is counted from the last second of
     * today.
     */
    public static long getWeekAgoMillis() {
        return DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "235959") - DateUtils.WEEK_IN_MILLIS;
    }

    /**
     * Sorts newer alerts first: an alert with time 200 returns -1 against one with time 100, so it
     * comes first in an ascending sort. A null argument compares as smaller.
     */
    @Override
    public int compareTo(AlertInfo another) {
        if (another == null)
            return 1;

        if (time > another.time)
            return -1;

        if (time < another.time)
            return 1;

        return 0;
    }

    /**
     * A null message gives 0 at once. Text that is not a JSON object, including an empty string or
     * an array, throws inside the try and also yields 0.
     */
    public int getFaceCount() {
        if (message == null)
            return 0;

        int faceCount = 0;
        try {
            JSONObject all = (JSONObject) new JSONTokener(message).nextValue();
            faceCount = all.optInt("faceCount", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return faceCount;
    }

    /**
     * The video and image paths share the folder ivCache/<event date of time> and the base name
     * did_time, differing only in the .mp4 or .png ending.
     */
    public String getVideoPath(Context context) {
        return FileUtils.createFilePath(context, "ivCache" + File.separator + DateUtil.formatToEventDateStyle(time), did + "_" + time + ".mp4");
    }

    public String getImagePath(Context context) {
        return FileUtils.createFilePath(context, "ivCache" + File.separator + DateUtil.formatToEventDateStyle(time), did + "_" + time + ".png");
    }

    /**
     * Returns null when imageUrl is empty, or when it has commas but secondaryImageUrl is empty or
     * has none. A single imageUrl is paired with secondaryImageUrl as it stands, which may be
     * null.
     */
    public Pair<String, String> getFirstImageUrls() {
        if (!TextUtils.isEmpty(imageUrl)) {
            // Multiple URLs are comma-separated; only the first of each list is used
            if (!imageUrl.contains(",")) {
                return new Pair<String, String>(imageUrl, secondaryImageUrl);
            } else if ((imageUrl.contains(",") && !TextUtils.isEmpty(secondaryImageUrl) && secondaryImageUrl.contains(","))) {
                // With imageUrl "a,b" and secondaryImageUrl "c,d" the result is the pair (a, c).
                String firstUrl = imageUrl.split(",")[0];
                String firstSecondaryUrl = secondaryImageUrl.split(",")[0];
                return new Pair<String, String>(firstUrl, firstSecondaryUrl);
            }
        }
        return null;
    }

    /**
     * True for exactly nine values: 2, 4, 6, 8, 10, 12, 16, 22 and 24. Every odd value, and even
     * values such as 14, gives false.
     */
    public boolean isEventCategory() {
        return category == 2 || category == 4 || category == 24
                || category == 6 || category == 8
                || category == 10 || category == 16
                || category == 12 || category == 22;
    }

    // Allows a check at most every 15 seconds, or always while the push status is 0
    public boolean shouldNotify() {
        // Each true result stamps lastCheckTime, so the call has a side effect. With pushStatus 1,
        // calls at t and t+10000 ms give true then false, and a call at t+16000 ms gives true
        // again. The initial -1 lets the first call through.
        if (pushStatus != 3 &&
                (pushStatus == 0 || (System.currentTimeMillis() - lastCheckTime) > 15000)) {
            lastCheckTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    public boolean isPushPending() {
        return pushStatus == 0 ||
                pushStatus == 4;
    }

    /**
     * equals is called on this alert's uid, did, pushTitle, pushContent and alertTag, so those
     * must be non-null here; the argument's fields may be null.
     */
    public boolean isSameAlert(AlertInfo info) {
        if (info == null)
            return false;

        if (time == info.time
                && uid.equals(info.uid)
                && did.equals(info.did)
                && pushTitle.equals(info.pushTitle)
                && pushContent.equals(info.pushContent)
                && yiType == info.yiType
                && alertTag.equals(info.alertTag)
                && yiSubType == info.yiSubType) {
            // Once every other field matches, equal categories match, and so do the two members of
            // a listed pair. For example 5 and 6 match but 6 and 7 do not, and a category outside
            // the pairs matches only itself.
            if (category == info.category) {
                return true;
            }
            // Paired categories are treated as the same alert
            if ((category == 1 || category == 2)
                    && (info.category == 1 || info.category == 2))
                return true;
            if ((category == 3 || category == 4)
                    && (info.category == 3 || info.category == 4))
                return true;
            if ((category == 5 || category == 6)
                    && (info.category == 5 || info.category == 6))
                return true;
            if ((category == 7 || category == 8)
                    && (info.category == 7 || info.category == 8))
                return true;
            if ((category == 9 || category == 10)
                    && (info.category == 9 || info.category == 10))
                return true;
            if ((category == 13 || category == 14)
                    && (info.category == 13 || info.category == 14))
                return true;
            if ((category == 15 || category == 16)
                    && (info.category == 15 || info.category == 16))
                return true;
            if ((category == 11 || category == 12)
                    && (info.category == 11 || info.category == 12))
                return true;
            if ((category == 23 || category == 24)
                    && (info.category == 23 || info.category == 24))
                return true;
        }
        return false;
    }

    public boolean isPushTimeout() {
        return System.currentTimeMillis() > lastPushTime + 10000;
    }

    /**
     * The pushed deviceID is looked up as a uid, but the match compares this alert's did with that
     * device's did. An unknown device gives false.
     */
    public boolean matchesPush(String deviceID, long time) {
        AntsLog.d("AlertInfo", "pushed device ID: " + deviceID + " pushed timestamp: " + time + " alert info did: " + did + " alert info time: " + this.time + " alert info original time: " + originalTime);
        DeviceInfo curDevice = DeviceManager.getDeviceManager().getDeviceByUid(deviceID);
        if (curDevice == null) {
            return false;
        }
        if (curDevice.isUsingThirdPartyServer()) {
            // The last 10 digits of the original time are the timestamp in seconds
            long originalSeconds = -1;
            if (!TextUtils.isEmpty(originalTime)) {
                try {
                    // An originalTime shorter than 10 characters, or with a non-numeric tail,
                    // throws inside the try and leaves originalSeconds at -1.
                    originalSeconds = Long.parseLong(originalTime.substring(originalTime.length() - 10));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return did.equals(curDevice.did) && originalSeconds == time / 1000;
        } else {
            // Both times are cut to whole seconds, so 5123 and 5999 match while 5999 and 6000 do
            // not.
            return did.equals(curDevice.did) && this.time / 1000 == time / 1000;
        }
    }

    @Override
    public String toString() {
        return "AlertInfo{" +
                "mCategory=" + category +
                ", mUid='" + uid + '\'' +
                ", mDid='" + did + '\'' +
                ", mTime=" + time +
                ", mYiType=" + yiType +
                ", mYiSubType=" + yiSubType +
                ", mVideoUrl='" + videoUrl + '\'' +
                ", mImageUrl='" + imageUrl + '\'' +
                ", mId='" + alertId + '\'' +
                ", alert_id='" + alertId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact order the private Parcel constructor reads them, with booleans as
     * ints, so a new field must go at the same position in both. Fields not written, such as
     * originalTime, the download states and lastCheckTime, come back at their defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(category);
        dest.writeString(uid);
        dest.writeLong(time);
        dest.writeString(did);
        dest.writeInt(yiType);
        dest.writeInt(yiSubType);
        dest.writeString(message);
        dest.writeString(pushTitle);
        dest.writeString(pushContent);
        dest.writeString(eventDesc);
        dest.writeString(videoUrl);
        dest.writeString(imageUrl);
        dest.writeLong(durationMillis);
        dest.writeLong(lastPushTime);
        dest.writeInt(count);
        dest.writeInt(read ? 1 : 0);
        dest.writeInt(handled ? 1 : 0);
        dest.writeInt(pushStatus);
        dest.writeString(remark);
        dest.writeString(secondaryImageUrl);
        dest.writeString(alertId);
        dest.writeString(alertTag);
        dest.writeInt(version);
        // pushEnabled is stored inverted (0 means true) and is read back with == 0, so the writer
        // and the reader must change together.
        dest.writeInt(pushEnabled ? 0 : 1);
    }

    public static final Parcelable.Creator<AlertInfo> CREATOR = new Parcelable.Creator<AlertInfo>() {
        public AlertInfo createFromParcel(Parcel parcel) {
            return new AlertInfo(parcel);
        }


        public AlertInfo[] newArray(int size) {
            return (new AlertInfo[size]);
        }
    };

    public AlertInfo() {
    }

    private AlertInfo(Parcel dest) {
        category = dest.readInt();
        uid = dest.readString();
        time = dest.readLong();
        did = dest.readString();
        yiType = dest.readInt();
        yiSubType = dest.readInt();
        message = dest.readString();
        pushTitle = dest.readString();
        pushContent = dest.readString();
        eventDesc = dest.readString();
        videoUrl = dest.readString();
        imageUrl = dest.readString();
        durationMillis = dest.readLong();
        lastPushTime = dest.readLong();
        count = dest.readInt();
        read = dest.readInt() == 1;
        handled = dest.readInt() == 1;
        pushStatus = dest.readInt();
        remark = dest.readString();
        secondaryImageUrl = dest.readString();
        alertId = dest.readString();
        alertTag = dest.readString();
        version = dest.readInt();
        pushEnabled = dest.readInt() == 0;
    }

    /**
     * Time of the last shouldNotify call that returned true; -1 until then.
     */
    private long lastCheckTime = -1;
}
