/*
 * Describes a local audio file (path, name, size, duration, channel, encoded flag) and carries it
 * between components as a Parcel. isSupportedFormat accepts only mp3 and aac files whose duration
 * exceeds 1000.
 */
package com.dorvania.yicamera.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioInfo implements Parcelable {

    public boolean encoded;
    public long size;
    public String name;
    public long duration;
    public String filePath;
    public int channel;

    public boolean isSupportedFormat() {
        if (!TextUtils.isEmpty(filePath) && duration > 1000) {
            int index = filePath.lastIndexOf(".");
            // Example: "song.mp3" (length 8) has its dot at 4, which is below 5, so the suffix
            // "mp3" is accepted. A path without a dot gives index -1, so its whole text becomes
            // the suffix and matches only if it is exactly mp3 or aac.
            if (index < filePath.length() - 3) {
                String suffix = filePath.substring(index + 1);
                return !TextUtils.isEmpty(suffix) && (suffix.equalsIgnoreCase("mp3") || suffix.equalsIgnoreCase("aac"));
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: size, name, duration, filePath, channel, encoded.
        dest.writeLong(size);
        dest.writeString(name);
        dest.writeLong(duration);
        dest.writeString(filePath);
        dest.writeInt(channel);
        // encoded travels as a single byte and is read back as true for any non-zero value.
        dest.writeByte((byte) (encoded ? 1 : 0));
    }

    public AudioInfo() {
    }

    protected AudioInfo(Parcel in) {
        size = in.readLong();
        name = in.readString();
        duration = in.readLong();
        filePath = in.readString();
        channel = in.readInt();
        encoded = in.readByte() != 0;
    }

    public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel source) {
            return new AudioInfo(source);
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };
}
