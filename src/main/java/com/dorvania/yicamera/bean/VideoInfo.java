package com.dorvania.yicamera.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video of the album. AlbumManager lists them by file name (date, time, index) and
 * AntsGalleryManagerService by file (path, modification time, day), so both sets of fields are
 * here. The players read it from their intent as a Parcelable ("videoInfo").
 */
public class VideoInfo implements Parcelable {
    public int index;
    public String path;
    public String time;
    public long date;
    public String mimeType;
    public int duration;
    public boolean checked;

    public String filePath;
    public long lastModified;
    public String dateText;
    public long dayId;
    public String genre;
    // A cover image; VideoFragment shows the video file itself while it is unset.
    public String thumbPath;

    public VideoInfo() {
    }

    protected VideoInfo(Parcel in) {
        index = in.readInt();
        path = in.readString();
        time = in.readString();
        date = in.readLong();
        mimeType = in.readString();
        duration = in.readInt();
        checked = in.readInt() != 0;
        filePath = in.readString();
        lastModified = in.readLong();
        dateText = in.readString();
        dayId = in.readLong();
        genre = in.readString();
        thumbPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(path);
        dest.writeString(time);
        dest.writeLong(date);
        dest.writeString(mimeType);
        dest.writeInt(duration);
        dest.writeInt(checked ? 1 : 0);
        dest.writeString(filePath);
        dest.writeLong(lastModified);
        dest.writeString(dateText);
        dest.writeLong(dayId);
        dest.writeString(genre);
        dest.writeString(thumbPath);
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
