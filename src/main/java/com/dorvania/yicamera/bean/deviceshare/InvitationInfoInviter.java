/*
 * Represents a device share invitation, holding its id, type, state, share token, both parties,
 * created and updated times, and a user's id, nickname and image. It is built from JSON via
 * fromJson, passed between Android components as a Parcelable, and sorts newest update first
 * through compareTo.
 */
package com.dorvania.yicamera.bean.deviceshare;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class InvitationInfoInviter implements Parcelable, Comparable<InvitationInfoInviter>
{
    public String id;
    public int type;
    public int state;
    public String shareToken;
    public String shareBy;
    public String shareTo;
    public long createdTime;
    public long updatedTime;
    public String userId;
    public String nickName;
    public String image;

    public InvitationInfoInviter()
    {

    }

    /**
     * Reads snake_case keys such as share_token and created_time; missing keys give 0 or an empty
     * string, and a null object gives null.
     */
    public static InvitationInfoInviter fromJson(JSONObject o)
    {
        if(o == null)
            return null;

        InvitationInfoInviter info = new InvitationInfoInviter();
        info.id = o.optString("id");
        info.type = o.optInt("type");
        info.state = o.optInt("state");
        info.shareToken = o.optString("share_token");
        info.shareBy = o.optString("share_by");
        info.shareTo = o.optString("share_to");
        info.createdTime = o.optLong("created_time");
        info.updatedTime = o.optLong("updated_time");
        info.userId = o.optString("userid");
        info.nickName = o.optString("nickname");
        info.image = o.optString("image");

        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the eleven fields in declaration order; the Parcel constructor reads them in this
        // same order, so a new field has to go into both at the same position.
        dest.writeString(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.state);
        dest.writeString(this.shareToken);
        dest.writeString(this.shareBy);
        dest.writeString(this.shareTo);
        dest.writeLong(this.createdTime);
        dest.writeLong(this.updatedTime);
        dest.writeString(this.userId);
        dest.writeString(this.nickName);
        dest.writeString(this.image);
    }

    protected InvitationInfoInviter(Parcel in) {
        this.id = in.readString();
        this.type = in.readInt();
        this.state = in.readInt();
        this.shareToken = in.readString();
        this.shareBy = in.readString();
        this.shareTo = in.readString();
        this.createdTime = in.readLong();
        this.updatedTime = in.readLong();
        this.userId = in.readString();
        this.nickName = in.readString();
        this.image = in.readString();
    }

    public static final Parcelable.Creator<InvitationInfoInviter> CREATOR = new Parcelable.Creator<InvitationInfoInviter>() {
        @Override
        public InvitationInfoInviter createFromParcel(Parcel source) {
            return new InvitationInfoInviter(source);
        }

        @Override
        public InvitationInfoInviter[] newArray(int size) {
            return new InvitationInfoInviter[size];
        }
    };

    @Override
    public int compareTo(InvitationInfoInviter o) {
        if(this.updatedTime > o.updatedTime)
            return -1;
        else if(this.updatedTime < o.updatedTime)
            return 1;
        return 0;
    }
}
