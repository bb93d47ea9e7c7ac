/*
 * Holds a locale's code, English and Chinese names and a server value, passed between Android
 * components as a Parcelable.
 */
package com.dorvania.yicamera.bean.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class LocaleInfo implements Parcelable {
    public String code;
    public String english;
    public String chinese;
    public String server;

    /**
     * Reads code, english, chinese, server in the order writeToParcel writes them; changing one
     * side alone misaligns every later string.
     */
    protected LocaleInfo(Parcel in) {
        code = in.readString();
        english = in.readString();
        chinese = in.readString();
        server = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(english);
        dest.writeString(chinese);
        dest.writeString(server);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocaleInfo> CREATOR = new Creator<LocaleInfo>() {
        @Override
        public LocaleInfo createFromParcel(Parcel in) {
            return new LocaleInfo(in);
        }

        @Override
        public LocaleInfo[] newArray(int size) {
            return new LocaleInfo[size];
        }
    };
}
