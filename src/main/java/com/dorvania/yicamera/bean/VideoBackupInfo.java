/*
 * Holds one video backup configuration: six int settings and three long size figures each for the
 * routerSd and extraSd groups. The same twelve fields are filled from a JSON string, from an
 * AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp, or from a Parcel, and can be written back to JSON or
 * a Parcel. parseJson and toJson use the same snake_case keys, so parsing toJson output restores
 * every field.
 */
package com.dorvania.yicamera.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.tutk.IOTC.AVIOCTRLDEFs;

import org.json.JSONObject;

public class VideoBackupInfo implements Parcelable {
    public int isMiRouter;
    public int isSd;
    public int enable;
    public int resolution;
    public int backupPeriod;
    public int userPath;
    /**
     * Sizes are longs in both JSON and the Parcel; parseJson reads them with optLong, so values
     * beyond int range are kept intact.
     */
    public long routerSdTotalSize;
    public long routerSdFreeSize;
    public long routerSdCamUsedSize;
    public long extraSdTotalSize;
    public long extraSdFreeSize;
    public long extraSdCamUsedSize;

    /**
     * Returns true once the string parses as a JSON object, and missing keys read as 0. For
     * example, {"is_sd":1,"enable":1} sets isSd and enable to 1 and the other ten fields to 0. If
     * the string does not parse, no field is assigned and the method returns false.
     */
    public boolean parseJson(String jsonResult) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            this.isMiRouter = jsonObject.optInt("is_mi_router");
            this.isSd = jsonObject.optInt("is_sd");
            this.enable = jsonObject.optInt("enable");
            this.resolution = jsonObject.optInt("resolution");
            this.backupPeriod = jsonObject.optInt("backup_period");
            this.userPath = jsonObject.optInt("user_path");
            this.routerSdTotalSize = jsonObject.optLong("router_sd_total_size");
            this.routerSdFreeSize = jsonObject.optLong("router_sd_free_size");
            this.routerSdCamUsedSize = jsonObject.optLong("router_sd_cam_used_size");
            this.extraSdTotalSize = jsonObject.optLong("extra_sd_total_size");
            this.extraSdFreeSize = jsonObject.optLong("extra_sd_free_size");
            this.extraSdCamUsedSize = jsonObject.optLong("extra_sd_cam_used_size");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies all twelve fields by name from the device response; every field is overwritten, none
     * are merged.
     */
    public void copyFromResponse(AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp resp) {
        this.isMiRouter = resp.is_mi_router;
        this.isSd = resp.is_sd;
        this.enable = resp.enable;
        this.resolution = resp.resolution;
        this.backupPeriod = resp.backup_period;
        this.userPath = resp.user_path;
        this.routerSdTotalSize = resp.router_sd_total_size;
        this.routerSdFreeSize = resp.router_sd_free_size;
        this.routerSdCamUsedSize = resp.router_sd_cam_used_size;
        this.extraSdTotalSize = resp.extra_sd_total_size;
        this.extraSdFreeSize = resp.extra_sd_free_size;
        this.extraSdCamUsedSize = resp.extra_sd_cam_used_size;
    }

    /**
     * Never returns null; if a put throws, the fields added before it are still in the returned
     * object.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("is_mi_router", this.isMiRouter);
            jsonObject.put("is_sd", this.isSd);
            jsonObject.put("enable", this.enable);
            jsonObject.put("resolution", this.resolution);
            jsonObject.put("backup_period", this.backupPeriod);
            jsonObject.put("user_path", this.userPath);
            jsonObject.put("router_sd_total_size", this.routerSdTotalSize);
            jsonObject.put("router_sd_free_size", this.routerSdFreeSize);
            jsonObject.put("router_sd_cam_used_size", this.routerSdCamUsedSize);
            jsonObject.put("extra_sd_total_size", this.extraSdTotalSize);
            jsonObject.put("extra_sd_free_size", this.extraSdFreeSize);
            jsonObject.put("extra_sd_cam_used_size", this.extraSdCamUsedSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Labels differ from the JSON keys, and sizes are listed as used, free, total, so this text is
     * not the JSON format.
     */
    @Override
    public String toString() {
        return "isMiRouter:" + this.isMiRouter + " isSdcard:" + this.isSd + " enable:" + this.enable + " resolution:" + this.resolution + " backupPeriod:" + this.backupPeriod + " userPath:" + this.userPath + " backupRouterCamUsedSize:" + this.routerSdCamUsedSize + " backupRouterFreeSize:" + this.routerSdFreeSize + " backupRouterTotalSize:" + this.routerSdTotalSize + " backupExtDiskCamUsedSize:" + this.extraSdCamUsedSize + " backupExtDiskFreeSize:" + this.extraSdFreeSize + " backupExtDiskTotalSize:" + this.extraSdTotalSize;
    }

    /**
     * 0 means nothing in the Parcel needs special handling such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Six ints, then six longs; CREATOR below must read them in exactly this order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.isMiRouter);
        dest.writeInt(this.isSd);
        dest.writeInt(this.enable);
        dest.writeInt(this.resolution);
        dest.writeInt(this.backupPeriod);
        dest.writeInt(this.userPath);
        dest.writeLong(this.routerSdTotalSize);
        dest.writeLong(this.routerSdFreeSize);
        dest.writeLong(this.routerSdCamUsedSize);
        dest.writeLong(this.extraSdTotalSize);
        dest.writeLong(this.extraSdFreeSize);
        dest.writeLong(this.extraSdCamUsedSize);
    }

    /**
     * Rebuilds each instance through the implicit no-arg constructor and mirrors the order of
     * writeToParcel; a field added to one side must be added to the other.
     */
    public static final Creator<VideoBackupInfo> CREATOR = new Creator<VideoBackupInfo>() {
        public VideoBackupInfo createFromParcel(Parcel source) {
            VideoBackupInfo videoBackupInfo = new VideoBackupInfo();
            videoBackupInfo.isMiRouter = source.readInt();
            videoBackupInfo.isSd = source.readInt();
            videoBackupInfo.enable = source.readInt();
            videoBackupInfo.resolution = source.readInt();
            videoBackupInfo.backupPeriod = source.readInt();
            videoBackupInfo.userPath = source.readInt();
            videoBackupInfo.routerSdTotalSize = source.readLong();
            videoBackupInfo.routerSdFreeSize = source.readLong();
            videoBackupInfo.routerSdCamUsedSize = source.readLong();
            videoBackupInfo.extraSdTotalSize = source.readLong();
            videoBackupInfo.extraSdFreeSize = source.readLong();
            videoBackupInfo.extraSdCamUsedSize = source.readLong();
            return videoBackupInfo;
        }

        public VideoBackupInfo[] newArray(int size) {
            return new VideoBackupInfo[size];
        }
    };
}
