/*
 * Represents one day keyed by timeStamp, with a video flag and a list of SeekBarEvent entries, and
 * can be passed through a Parcel.
 */
package com.syvolin.cloud.newCloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.syvolin.base.bean.SeekBarEvent;

import java.util.ArrayList;
import java.util.List;

@Keep
public class CloudVideoDay implements Parcelable {
    public long timeStamp;
    public List<SeekBarEvent> seekBarEventList = new ArrayList<>();
    public boolean isHasVideo;

    public CloudVideoDay() {
    }

    @Override
    public boolean equals(Object obj) {

        // The check requires the exact class, so an instance of a subclass never equals an
        // instance of this class.
        if(obj == null || CloudVideoDay.class != obj.getClass()){
            return false;
        }
        CloudVideoDay videoDay = (CloudVideoDay) obj;
        // As a side effect, if either side has isHasVideo set, both are set to true. A lookup such
        // as contains therefore merges the flag into the stored day.
        if (isHasVideo || videoDay.isHasVideo) {
            isHasVideo = true;
            videoDay.isHasVideo = true;
        }

        return this.timeStamp == videoDay.timeStamp;
    }

    @Override
    public int hashCode() {
        // Equal timeStamps give equal hashes. The cast keeps only the low 32 bits of the long.
        return (int) timeStamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only timeStamp, then the flag as one byte, in the order the Parcel constructor
        // reads them back. Change both together.
        dest.writeLong(this.timeStamp);
        dest.writeByte(this.isHasVideo ? (byte) 1 : (byte) 0);
    }

    /**
     * seekBarEventList comes from its field initializer, so a day rebuilt from a Parcel starts
     * with an empty list.
     */
    protected CloudVideoDay(Parcel in) {
        this.timeStamp = in.readLong();
        this.isHasVideo = in.readByte() != 0;
    }

    public static final Parcelable.Creator<CloudVideoDay> CREATOR = new Parcelable.Creator<CloudVideoDay>() {
        @Override
        public CloudVideoDay createFromParcel(Parcel source) {
            return new CloudVideoDay(source);
        }

        @Override
        public CloudVideoDay[] newArray(int size) {
            return new CloudVideoDay[size];
        }
    };
}
