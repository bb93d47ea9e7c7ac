/*
 * Represents one time-lapse video record. fromJson fills the server fields, while download
 * progress, click and pin flags and the local path live on the device and pass to a new copy
 * through copyStateFrom. Records are equal and hashed by photoId alone but sort newest createTime
 * first. getLocalFilePath and isVideoDownloaded tie a record to an .mp4 under the app cache, and
 * the Parcelable methods carry all eighteen fields through a Parcel in one fixed order.
 */
package com.dorvania.yicamera.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.log.AntsLog;

import java.io.File;

import org.json.JSONObject;

public class TimelapsedPhotography implements Comparable<TimelapsedPhotography>, Parcelable {
    /**
     * Fields from here to type are filled by fromJson; the JSON key for photoId is "id" and for
     * enabled is "enable".
     */
    public String photoId;
    public long startTime;
    public long createTime;
    public long updateTime;
    public long endTime;
    public int enabled;
    public long duration;
    public String videoPlayUrl;
    public String userId;
    public int state;
    public String devUid;
    public int type;

    /**
     * Local-only state: fromJson never sets these fields, copyStateFrom copies them and the Parcel
     * keeps them.
     */
    public long localTimestamp;
    public boolean clicked;
    public boolean pinned;

    public int downloadState;
    public int downloadProgress;
    public String videoLocalPath;

    /**
     * Always ends with a separator, so callers can append a name directly.
     */
    public static String getDirPath(Context context){
        return FileUtils.getCacheBaseDir(context) + File.separator + "timelapsed" + File.separator;
    }
    /**
     * Appends "235959" to today's compact date, parses the result, then subtracts
     * DateUtils.WEEK_IN_MILLIS (604,800,000). The cutoff therefore depends only on the date, not
     * on the current time of day.
     */
    public static long getOneWeekAgo(){
        return DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "235959") - DateUtils.WEEK_IN_MILLIS;
    }

    /**
     * Returns null for null input. Absent keys become "" or 0 through the opt getters, and the
     * local-only fields keep their defaults.
     */
    public static TimelapsedPhotography fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        TimelapsedPhotography bean = new TimelapsedPhotography();
        bean.photoId = jsonObject.optString("id");
        bean.startTime = jsonObject.optLong("startTime");
        bean.createTime = jsonObject.optLong("createTime");
        bean.updateTime = jsonObject.optLong("updateTime");
        bean.endTime = jsonObject.optLong("endTime");
        bean.duration = jsonObject.optLong("duration");
        bean.enabled = jsonObject.optInt("enable");
        bean.videoPlayUrl = jsonObject.optString("videoPlayUrl");
        bean.userId = jsonObject.optString("userId");
        bean.state = jsonObject.optInt("state");
        bean.devUid = jsonObject.optString("devUid");
        bean.type = jsonObject.optInt("type");
        return bean;
    }

    /**
     * Descending by createTime, so newer records come first; two records with equal createTime
     * compare as 0 even when their photoId differs.
     */
    @Override
    public int compareTo(TimelapsedPhotography another) {
        if (this.createTime > another.createTime) {
            return -1;
        } else if (this.createTime == another.createTime) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Creates the dated folder if it is missing. createTime is multiplied by 1000 before
     * formatting, and the file is named photoId plus ".mp4"; for example, id "a1" gives a path
     * ending in "/a1.mp4".
     */
    public String getLocalFilePath(Context context) {
        String dirPath = getDirPath(context) + DateTimeUtil.formatDateLocalized(createTime * 1000) + File.separator;
        File f = new File(dirPath);
        if (!f.exists()){
            f.mkdirs();
        }
        String filePath = f.getAbsolutePath() + File.separator + photoId + ".mp4";
        AntsLog.d("TimelapsedPhotography", "filePath: " + filePath);
        return filePath;
    }

    /**
     * False for null; otherwise the same photoId test that equals uses.
     */
    public boolean isSameId(TimelapsedPhotography bean){
        return bean != null && this.photoId.equals(bean.photoId);
    }

    /**
     * Identity is photoId only, so two records with the same photoId but different times or state
     * are equal; hashCode below follows the same rule.
     */
    public boolean equals(Object obj){
        if(obj instanceof TimelapsedPhotography){
            return photoId.equals(((TimelapsedPhotography) obj).photoId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null photoId hashes to 0, matching the id-only equals.
        return photoId == null ? 0 : photoId.hashCode();
    }

    /**
     * All three conditions must hold, and 2 is the only downloadState accepted. The file check
     * runs on every call, so a deleted file makes this false even when downloadState is 2.
     */
    public boolean isVideoDownloaded(){
        return this.downloadState == 2 && !TextUtils.isEmpty(videoLocalPath) && new File(videoLocalPath).exists();
    }

    /**
     * Null is ignored; the server fields of this record are left as they are.
     */
    public void copyStateFrom(TimelapsedPhotography bean){
        if(bean == null) return;
        this.localTimestamp = bean.localTimestamp;
        this.clicked = bean.clicked;
        this.pinned = bean.pinned;
        this.downloadState = bean.downloadState;
        this.downloadProgress = bean.downloadProgress;
        this.videoLocalPath = bean.videoLocalPath;
    }
    @Override
    public String toString() {
        return "TimelapsedPhotography{" +
                "id='" + photoId + '\'' +
                ", startTime=" + startTime +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", endTime=" + endTime +
                ", enable=" + enabled +
                ", duration=" + duration +
                ", videoPlayUrl='" + videoPlayUrl + '\'' +
                ", userId='" + userId + '\'' +
                ", state=" + state +
                ", uid='" + devUid + '\'' +
                ", type=" + type +
                ", isClicked=" + clicked +
                ", videoLocalPath=" + videoLocalPath +
                ", downloadState=" + downloadState +
                ", downloadProgress=" + downloadProgress +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor below exactly; booleans go out as one byte, 1
     * or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.photoId);
        dest.writeLong(this.startTime);
        dest.writeLong(this.createTime);
        dest.writeLong(this.updateTime);
        dest.writeLong(this.endTime);
        dest.writeInt(this.enabled);
        dest.writeLong(this.duration);
        dest.writeString(this.videoPlayUrl);
        dest.writeString(this.userId);
        dest.writeInt(this.state);
        dest.writeString(this.devUid);
        dest.writeInt(this.type);
        dest.writeLong(this.localTimestamp);
        dest.writeByte(this.clicked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
        dest.writeInt(this.downloadState);
        dest.writeInt(this.downloadProgress);
        dest.writeString(this.videoLocalPath);
    }

    /**
     * Needed because declaring the Parcel constructor removes the implicit default one; fromJson
     * relies on it.
     */
    public TimelapsedPhotography() {
    }

    /**
     * Reads fields in the same order that writeToParcel writes them; any byte other than 0 means
     * true.
     */
    protected TimelapsedPhotography(Parcel in) {
        this.photoId = in.readString();
        this.startTime = in.readLong();
        this.createTime = in.readLong();
        this.updateTime = in.readLong();
        this.endTime = in.readLong();
        this.enabled = in.readInt();
        this.duration = in.readLong();
        this.videoPlayUrl = in.readString();
        this.userId = in.readString();
        this.state = in.readInt();
        this.devUid = in.readString();
        this.type = in.readInt();
        this.localTimestamp = in.readLong();
        this.clicked = in.readByte() != 0;
        this.pinned = in.readByte() != 0;
        this.downloadState = in.readInt();
        this.downloadProgress = in.readInt();
        this.videoLocalPath = in.readString();
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Creator<TimelapsedPhotography> CREATOR = new Creator<TimelapsedPhotography>() {
        @Override
        public TimelapsedPhotography createFromParcel(Parcel source) {
            return new TimelapsedPhotography(source);
        }

        @Override
        public TimelapsedPhotography[] newArray(int size) {
            return new TimelapsedPhotography[size];
        }
    };
}
