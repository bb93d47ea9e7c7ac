/*
 * Carries a device firmware update check result (whether an update exists or is forced, the new
 * version, messages, download path) together with live OTA progress and version details, and
 * passes them between components as a Parcel. writeToParcel and the CREATOR's createFromParcel
 * must keep the same field order, because a Parcel is read back strictly in write order.
 */
package com.dorvania.yicamera.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceUpdateInfo implements Parcelable {
    /**
     * Every field starts at a non-null default, so toString and writeToParcel work on a freshly
     * built instance.
     */
    public boolean needUpdate = false;
    public boolean forceUpdate = false;
    public String newVersion = "";
    public String newMessage = "";
    public String multiMessage = "";
    public String downloadPath = "";
    public String extraMessage = "";

    //升级进度相关
    public boolean updating = false;
    public int otaProgress = -1;      // 升级的进度
    public String otaStatus = "";     // 升级过程中的信息
    public int otaFailedCode = 0;
    public String otaFailedReason = "";// 代表升级失败的原因

    public String serverName = "";
    public String protocol = "";
    public String currentVersion = "";
    public String preVersion = "";
    public boolean supportRecover = false;
    public int silentUpgrade = 0;

    @Override
    public String toString() {
        return "DeviceUpdateInfo" +
                ", mNeedUpdate:" + needUpdate +
                ", mForceUpdate:" + forceUpdate +
                ", mNewVersion:" + newVersion +
                ", mNewMessage:" + newMessage +
                ", multiMessage:" + multiMessage +
                ", mDownloadPath:" + downloadPath +
                ", xUpdating:" + updating +
                ", xOtaProgress:" + otaProgress +
                ", xOtaStatus:" + otaStatus +
                ", xOtaFailedCode:" + otaFailedCode +
                ", xOtaFailedReason:" + otaFailedReason +
                ", nSname:" + serverName +
                ", nProtocol:" + protocol +
                ", nCurrentVersion:" + currentVersion +
                ", nPreVersion:" + preVersion +
                ", nSupportRecover:" + supportRecover +
                ", nSilentUpgrade:" + silentUpgrade;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as the ints 1 or 0, and createFromParcel turns only 1 back into
        // true.
        dest.writeInt(needUpdate ? 1 : 0);
        dest.writeInt(forceUpdate ? 1 : 0);
        dest.writeString(newVersion);
        dest.writeString(newMessage);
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
    }

    public static final Parcelable.Creator<DeviceUpdateInfo> CREATOR = new Creator<DeviceUpdateInfo>() {

        @Override
        public DeviceUpdateInfo[] newArray(int size) {
            return new DeviceUpdateInfo[size];
        }

        @Override
        public DeviceUpdateInfo createFromParcel(Parcel source) {
            // Builds through the public constructor, so any field not read below keeps its
            // initializer value; reads must follow the exact order writeToParcel used.
            DeviceUpdateInfo info = new DeviceUpdateInfo();
            info.needUpdate = source.readInt() == 1;
            info.forceUpdate = source.readInt() == 1;
            info.newVersion = source.readString();
            info.newMessage = source.readString();
            info.multiMessage = source.readString();
            info.downloadPath = source.readString();
            info.updating = source.readInt() == 1;
            info.otaProgress = source.readInt();
            info.otaStatus = source.readString();
            info.otaFailedCode = source.readInt();
            info.otaFailedReason = source.readString();
            info.serverName = source.readString();
            info.protocol = source.readString();
            info.currentVersion = source.readString();
            info.preVersion = source.readString();
            info.supportRecover = source.readInt() == 1;
            info.silentUpgrade = source.readInt();
            return info;
        }
    };
}
