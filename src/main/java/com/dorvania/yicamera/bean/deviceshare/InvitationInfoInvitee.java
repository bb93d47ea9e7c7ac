package com.dorvania.yicamera.bean.deviceshare;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * A device-share invitation as the invited user sees it: which camera, who invited, its state and
 * times, and whether it was read. InvitationDbManager keeps these rows locally.
 */
public class InvitationInfoInvitee {
    public String invitationId;
    public String cameraUid;
    public int type;
    public int state;
    public String inviteToken;
    public String inviteBy;
    public String inviteTo;
    public int expireTime;
    public long createTime;
    public long updateTime;
    public String userId;
    public String userName;
    public String userImg;
    public int read;
    /** Set only on the day-title rows of the invitation list (DeviceShareMessageActivity.groupByDate). */
    public String dateTitle;

    /**
     * One invitation of the server's invitee list, read under the keys the local table uses. Returns
     * null for a null object.
     */
    public static InvitationInfoInvitee fromJson(JSONObject o) {
        if (o == null) {
            return null;
        }
        InvitationInfoInvitee info = new InvitationInfoInvitee();
        info.invitationId = o.optString("id");
        info.cameraUid = o.optString("uid");
        info.type = o.optInt("type");
        info.state = o.optInt("state");
        info.inviteToken = o.optString("share_token");
        info.inviteBy = o.optString("share_by");
        info.inviteTo = o.optString("share_to");
        info.expireTime = o.optInt("expire_in");
        info.createTime = o.optLong("created_time");
        info.updateTime = o.optLong("updated_time");
        info.userId = o.optString("userid");
        info.userName = o.optString("nickname");
        info.userImg = o.optString("img");
        return info;
    }

    /** Most recently updated invitation first, as the inviter's list orders them. */
    public static class InviteeComparator implements Comparator<InvitationInfoInvitee> {
        @Override
        public int compare(InvitationInfoInvitee a, InvitationInfoInvitee b) {
            return Long.compare(b.updateTime, a.updateTime);
        }
    }
}
