/*
 * Describes one advertisement: where it shows, its kind, link and image URLs, validity window,
 * slideshow slot and local file data. isValid and needDownload test it against the current clock
 * and, for normal ads, a stored preference. Instances cross Android components as Parcelables,
 * with writeToParcel and the Parcel constructor sharing one field order.
 */
package com.dorvania.yicamera.bean.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvolin.base.util.PreferenceManager;

public class AdsInfo implements Parcelable {
    //banner position
    public final static int Ads_Position_Splash = 1;

    public final static int Ads_Position_Banner = 6;

    //banner type
    public final static int Ads_Type_Normal = 0;
    public final static int Ads_Type_Overlay = 1;
    public final static int Ads_Type_Banner = 3;
    public final static int Ads_Type_Video = 4;

    public int position;
    public int type;
    public String adsUrl;
    public int id;
    public String imgUrl;
    public long startDateTimestamp;
    public long expireDateTimestamp;
    public int slideshowIndex;
    public long updateDate;
    public String localPath;
    public String localArea;

    public boolean isValid() {
        // The preference defaults to true, so while it has never been stored normal ads pass this
        // part of the check.
        boolean isOptOutSplash = PreferenceManager.getInstance().getBoolean("isOptOutSplash", true);
        // Ads_Type_Normal needs isOptOutSplash true, other types skip that test, and every type
        // must expire after now in milliseconds; for example type 0 with the preference false is
        // invalid even before expiry.
        return (type != Ads_Type_Normal || isOptOutSplash) && expireDateTimestamp >System.currentTimeMillis();
    }

    public boolean needDownload() {
        // True only for an unexpired ad with an image URL that is neither at the banner position
        // nor a video; a banner-position ad with an image returns false.
        return !TextUtils.isEmpty(imgUrl) && expireDateTimestamp >System.currentTimeMillis() &&
                position != Ads_Position_Banner && type != Ads_Type_Video;
    }

    @Override
    public String toString() {
        return "AdsInfo{" +
                "position=" + position +
                ", type=" + type +
                ", adsUrl='" + adsUrl + '\'' +
                ", id=" + id +
                ", imgUrl='" + imgUrl + '\'' +
                ", startDateTimestamp=" + startDateTimestamp +
                ", expireDateTimestamp=" + expireDateTimestamp +
                ", slideshowIndex=" + slideshowIndex +
                ", localPath='" + localPath + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor exactly; localPath comes before updateDate and
        // localArea here, unlike the declaration order.
        dest.writeInt(this.position);
        dest.writeInt(this.type);
        dest.writeString(this.adsUrl);
        dest.writeInt(this.id);
        dest.writeString(this.imgUrl);
        dest.writeLong(this.startDateTimestamp);
        dest.writeLong(this.expireDateTimestamp);
        dest.writeInt(this.slideshowIndex);
        dest.writeString(this.localPath);
        dest.writeLong(this.updateDate);
        dest.writeString(this.localArea);
    }

    public AdsInfo() {
    }

    protected AdsInfo(Parcel in) {
        this.position = in.readInt();
        this.type = in.readInt();
        this.adsUrl = in.readString();
        this.id = in.readInt();
        this.imgUrl = in.readString();
        this.startDateTimestamp = in.readLong();
        this.expireDateTimestamp = in.readLong();
        this.slideshowIndex = in.readInt();
        this.localPath = in.readString();
        this.updateDate = in.readLong();
        this.localArea = in.readString();
    }

    public static final Parcelable.Creator<AdsInfo> CREATOR = new Parcelable.Creator<AdsInfo>() {
        @Override
        public AdsInfo createFromParcel(Parcel source) {
            return new AdsInfo(source);
        }

        @Override
        public AdsInfo[] newArray(int size) {
            return new AdsInfo[size];
        }
    };
}
