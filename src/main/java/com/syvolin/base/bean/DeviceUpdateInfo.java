/*
 * Carries a firmware update offer and the progress of an over-the-air update for one device. Gson
 * fills the @SerializedName fields from the server's JSON; the rest are plain public fields with
 * defaults, which Gson would still map by their own names. The class implements Parcelable so it
 * can pass between Android components, and writeToParcel and CREATOR.createFromParcel must handle
 * the same fields in the same order.
 */
package com.syvolin.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DeviceUpdateInfo implements Parcelable {
    @SerializedName("needUpdate")
    public boolean needUpdate = false;
    @SerializedName("forceUpdate")
    public boolean forceUpdate = false;
    @SerializedName("version")
    public String version = "";
    @SerializedName("message")
    public String message = "";
    @SerializedName("multiMessage")
    public String multiMessage = "";
    @SerializedName("downloadPath")
    public String downloadPath = "";
    @SerializedName("fileName")
    public String fileName = "";


    public boolean updating = false;
    /**
     * Starts at -1 rather than 0, so an object whose progress was never set can be told apart from
     * one that reported 0.
     */
    public int otaProgress = -1;
    public String otaStatus = "";
    public int otaFailedCode = 0;
    public String otaFailedReason = "";

    public String serverName = "";
    public String protocol = "";
    public String currentVersion = "";
    public String preVersion = "";
    public boolean supportRecover = false;
    public int silentUpgrade = 0;

    @SerializedName("sdFlag")
    public int sdFlag;


    @Override
    public String toString() {
        return "DeviceUpdateInfo, mNeedUpdate:" + needUpdate + ", mForceUpdate:" + forceUpdate + ", mNewVersion:" + version + ", mNewMessage:"
                + message+", multiMessage:"+multiMessage + ", mDownloadPath:" + downloadPath + ", xUpdating:" + updating + ", xOtaProgress:" + otaProgress + ", xOtaStatus:" + otaStatus +
                ", xOtaFailedCode:" + otaFailedCode + ", xOtaFailedReason:" + otaFailedReason + ", nSname:" + serverName + ", nProtocol:" + protocol + ", nCurrentVersion:" + currentVersion +
                ", nPreVersion:" + preVersion + ", nSupportRecover:" + supportRecover + ", nSilentUpgrade:" + silentUpgrade+", sdFlag:"+sdFlag+", fileName:"+fileName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as ints, 1 for true and 0 for false; the reader treats any value other
        // than 1 as false.
        dest.writeInt(needUpdate ? 1 : 0);
        dest.writeInt(forceUpdate ? 1 : 0);
        // writeString also accepts null, so a field set to null comes back as null after the round
        // trip.
        dest.writeString(version);
        dest.writeString(message);
        dest.writeString(multiMessage);
        dest.writeString(downloadPath);
        dest.writeInt(updating ? 1 : 0);
        dest.writeInt(otaProgress);
        dest.writeString(otaStatus);
        dest.writeInt(otaFailedCode);
        dest.writeString(otaFailedReason);
        dest.writeString(serverName);
        dest.writeString(protocol);
        dest.writeString(currentVersion);
        dest.writeString(preVersion);
        dest.writeInt(supportRecover ? 1 : 0);
        dest.writeInt(silentUpgrade);
        // sdFlag and fileName go last, and a new field must be added at the same point here and in
        // createFromParcel.
        dest.writeInt(sdFlag);
        dest.writeString(fileName);
    }

    public static final Parcelable.Creator<DeviceUpdateInfo> CREATOR = new Parcelable.Creator<DeviceUpdateInfo>() {

        @Override
        public DeviceUpdateInfo createFromParcel(Parcel in) {
            // Begins from the default values, then overwrites every field in exactly the order
            // writeToParcel used. Swapping two reads, say version and message, would swap their
            // values.
            DeviceUpdateInfo localMyApkUpdate = new DeviceUpdateInfo();
            localMyApkUpdate.needUpdate = (in.readInt() == 1);
            localMyApkUpdate.forceUpdate = (in.readInt() == 1);
            localMyApkUpdate.version = in.readString();
            localMyApkUpdate.message = in.readString();
            localMyApkUpdate.multiMessage = in.readString();
            localMyApkUpdate.downloadPath = in.readString();
            localMyApkUpdate.updating = (in.readInt() == 1);
            localMyApkUpdate.otaProgress = in.readInt();
            localMyApkUpdate.otaStatus = in.readString();
            localMyApkUpdate.otaFailedCode = in.readInt();
            localMyApkUpdate.otaFailedReason = in.readString();
            localMyApkUpdate.serverName = in.readString();
            localMyApkUpdate.protocol = in.readString();
            localMyApkUpdate.currentVersion = in.readString();
            localMyApkUpdate.preVersion = in.readString();
            localMyApkUpdate.supportRecover = in.readInt() == 1;
            localMyApkUpdate.silentUpgrade = in.readInt();
            localMyApkUpdate.sdFlag = in.readInt();
            localMyApkUpdate.fileName = in.readString();
            return localMyApkUpdate;
        }

        @Override
        public DeviceUpdateInfo[] newArray(int size) {
            // Required by Parcelable.Creator; the returned array holds only nulls.
            return new DeviceUpdateInfo[size];
        }
    };
}
