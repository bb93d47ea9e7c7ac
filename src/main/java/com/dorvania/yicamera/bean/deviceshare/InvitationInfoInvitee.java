package com.dorvania.yicamera.bean.deviceshare;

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

    /** Newest first, by createTime. */
    public static class InviteeComparator implements Comparator<InvitationInfoInvitee> {
        @Override
        public int compare(InvitationInfoInvitee lhs, InvitationInfoInvitee rhs) {
            return Long.compare(rhs.createTime, lhs.createTime);
        }
    }
}
