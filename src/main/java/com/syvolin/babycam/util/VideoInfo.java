package com.syvolin.babycam.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A night-summary video of the baby report, handed to BabyVideoPlayerActivity: where it plays
 * from (filePath, an HLS address), its id at the baby service (vId) and when it was made
 * (createDate, epoch milliseconds as text).
 */
public class VideoInfo implements Parcelable {
    public String filePath;
    public long vId;
    public String createDate;
    public String genre;

    public VideoInfo() {
    }

    protected VideoInfo(Parcel in) {
        filePath = in.readString();
        vId = in.readLong();
        createDate = in.readString();
        genre = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeLong(vId);
        dest.writeString(createDate);
        dest.writeString(genre);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
}
