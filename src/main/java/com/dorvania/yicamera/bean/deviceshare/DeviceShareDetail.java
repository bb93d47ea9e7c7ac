/*
 * Describes one user a device is shared with: id, nickname, image, share time, last access time,
 * access count and access right. Instances come from a JSON object via fromJson or from an Android
 * Parcel via CREATOR. writeToParcel emits the fields in exactly the order the Parcel constructor
 * reads them back.
 */
package com.dorvania.yicamera.bean.deviceshare;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DeviceShareDetail implements Parcelable
{
    public String userId;
    public String nickName;
    public String image;
    public long sharedTime;
    public long lastAccessTime;
    public int accessCount;
    public String accessRight;

    public DeviceShareDetail()
    {

    }
    /**
     * Returns null for a null object; an absent key leaves 0 in the numbers and an empty string in
     * the texts, since the opt methods do not throw on missing keys.
     */
    public static DeviceShareDetail fromJson(JSONObject o)
    {
        if(o == null)
            return null;

        DeviceShareDetail info = new DeviceShareDetail();
        info.accessCount = o.optInt("accesscount");
        info.accessRight = o.optString("accessright");
        info.nickName = o.optString("nickname");
        info.image = o.optString("image");
        info.userId = o.optString("userid");
        info.sharedTime = o.optLong("sharedtime");
        info.lastAccessTime = o.optLong("lastaccesstime");

        return info;
    }

    @Override
    public String toString() {
        return "DeviceShareDetail{" +
                "nickName='" + nickName + '\'' +
                ", userId='" + userId + '\'' +
                ", sharedTime=" + sharedTime +
                ", lastAccessTime=" + lastAccessTime +
                ", accessCount=" + accessCount +
                ", accessRight='" + accessRight + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order (userId, nickName, image, accessRight, the two longs, then accessCount) must
        // stay identical to the reads in the Parcel constructor; any mismatch shifts every later
        // field.
        dest.writeString(this.userId);
        dest.writeString(this.nickName);
        dest.writeString(this.image);
        dest.writeString(this.accessRight);
        dest.writeLong(this.sharedTime);
        dest.writeLong(this.lastAccessTime);
        dest.writeInt(this.accessCount);
    }

    protected DeviceShareDetail(Parcel in) {
        this.userId = in.readString();
        this.nickName = in.readString();
        this.image = in.readString();
        this.accessRight = in.readString();
        this.sharedTime = in.readLong();
        this.lastAccessTime = in.readLong();
        this.accessCount = in.readInt();
    }

    /**
     * Android uses this to rebuild single instances and typed arrays when the object crosses a
     * Parcel.
     */
    public static final Creator<DeviceShareDetail> CREATOR = new Creator<DeviceShareDetail>() {
        @Override
        public DeviceShareDetail createFromParcel(Parcel source) {
            return new DeviceShareDetail(source);
        }

        @Override
        public DeviceShareDetail[] newArray(int size) {
            return new DeviceShareDetail[size];
        }
    };
}
