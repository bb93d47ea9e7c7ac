/*
 * Holds one cloud recording entry as public fields, filled by one of four constructors that each
 * set a different subset. Any field a constructor does not set keeps its default: 0 for numbers,
 * null for most strings, an empty groupId and CLOUD_TYPE_USUAL for cloudType. No constructor sets
 * size, progress, timezoneId or isSelected, so those must be assigned directly.
 */
package com.syvolin.cloud.newCloud.bean;

import androidx.annotation.Keep;

@Keep
public class CloudRecordInfo {

    /**
     * The constructors copy status exactly as given and never check it against these three codes.
     */
    public static final int COMPLETE = 0;
    public static final int PROGRESS = 1;
    public static final int FAIL = 2;

    /**
     * Only the last constructor sets cloudType; the others leave it at CLOUD_TYPE_USUAL.
     */
    public static final int CLOUD_TYPE_USUAL = 0;
    public static final int CLOUD_TYPE_GROUP = 1;

    public int id;

    public long startTime;
    public long endTime;
    public long createTime;

    public int size;

    public int progress;

    public int status;

    public int videoSpeed;

    public int cloudType = CLOUD_TYPE_USUAL;

    public String userId;
    
    public String groupId = "";

    public String uid;

    public String videoUrl;

    public String filePath;

    public String timezoneId;

    public boolean isSelected;

    public CloudRecordInfo() {
    }

    public CloudRecordInfo(int id, String userId, String uid, int status, long startTime, long endTime, long createTime) {
        this.userId = userId;
        this.uid = uid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.createTime = createTime;
    }

    public CloudRecordInfo(int videoSpeed, String userId, String uid, String videoUrl, String filePath, int status, long startTime, long endTime, long createTime) {
        this.videoSpeed = videoSpeed;
        this.userId = userId;
        this.uid = uid;
        this.videoUrl = videoUrl;
        this.filePath = filePath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.createTime = createTime;
    }

    /**
     * This is the only constructor that sets cloudType and groupId. It leaves videoUrl and
     * filePath null.
     */
    public CloudRecordInfo(int videoSpeed, int cloudType, String groupId, String userId, String uid, int status, long startTime, long endTime, long createTime) {
        this.videoSpeed = videoSpeed;
        this.cloudType = cloudType;
        this.groupId = groupId;
        this.userId = userId;
        this.uid = uid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.createTime = createTime;
    }
}
