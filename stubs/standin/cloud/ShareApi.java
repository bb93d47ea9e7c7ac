/*
 * Cloud API stand-in: the device-sharing paths - invitations to an account or by QR code/link,
 * the invitee's and the inviter's invitation lists, accept/decline, the owner's share details and
 * access rights, revoking or leaving a share, friends and their nicknames, and the visit record.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class ShareApi {
    private ShareApi() {
    }

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/v4/deviceshare/invite", ShareApi::inviteByCode);
        r.put("/v5/deviceshare/invite", ShareApi::invite);
        r.put("/v4/deviceshare/accept", ShareApi::acceptByCode);
        r.put("/v5/deviceshare/accept", ShareApi::accept);
        r.put("/v5/deviceshare/invitee/invitations", ShareApi::inviteeInvitations);
        r.put("/v5/deviceshare/invitor/invitations", ShareApi::inviterInvitations);
        r.put("/v4/deviceshare/shareddetails", ShareApi::sharedDetails);
        r.put("/v5/deviceshare/shareddetail", ShareApi::accessRight);
        r.put("/v4/deviceshare/inviterdevice", ShareApi::revoke);
        r.put("/v4/deviceshare/inviteedevice", ShareApi::leave);
        r.put("/v5/deviceshare/friends", ShareApi::friends);
        r.put("/v5/deviceshare/record", ShareApi::record);
    }

    private static CloudState.Invitation newInvitation(CloudState s, CloudState.Device d, String inviterId, int type) {
        if (d.shares.size() >= s.maxSharesPerDevice) {
            throw new Call.Fail(41402, "too many shares of this device");
        }
        CloudState.Invitation i = new CloudState.Invitation();
        i.id = s.newId();
        i.uid = d.uid;
        i.token = CloudState.secret(12);
        i.inviterId = inviterId;
        i.type = type;
        i.created = i.updated = System.currentTimeMillis() / 1000;
        s.invitations.put(i.id, i);
        return i;
    }

    private static JsonObject link(CloudState s, CloudState.Invitation i) {
        return CloudState.obj("invitationid", i.id, "share_token", i.token,
                "url", s.baseUrl + "/share?share_token=" + i.token + "&nickname="
                        + URLEncoder.encode(s.users.get(i.inviterId).name, StandardCharsets.UTF_8));
    }

    /** A QR code / link invitation that whoever scans it may accept. */
    static Object inviteByCode(Call c, CloudState s) {
        String userId = c.session(s).userId;
        CloudState.Device d = s.ownedBy(userId, c.need("uid"));
        CloudState.Invitation i = newInvitation(s, d, userId, Integer.parseInt(c.opt("type", "1")));
        i.expireIn = 600;
        return Call.ok(link(s, i));
    }

    static Object invite(Call c, CloudState s) {
        String userId = c.session(s).userId;
        if (c.is("DELETE")) {
            CloudState.Invitation i = s.invitations.get(c.need("invitationid"));
            if (i == null || !(userId.equals(i.inviterId) || userId.equals(i.inviteeId))) {
                throw new Call.Fail(41401, "no such invitation");
            }
            s.invitations.remove(i.id);
            return Call.ok();
        }
        CloudState.Device d = s.ownedBy(userId, c.need("uid"));
        String to = c.opt("share_to_id");
        if (to != null) {
            if (!s.users.containsKey(to)) {
                throw new Call.Fail(20200, "user not found");
            }
            if (to.equals(userId)) {
                throw new Call.Fail(41403, "the owner has the camera already");
            }
            if (d.shares.containsKey(to)) {
                throw new Call.Fail(41412, "already shared with this account");
            }
            for (CloudState.Invitation i : s.invitations.values()) {
                if (i.uid.equals(d.uid) && to.equals(i.inviteeId) && i.state == 1 && !expired(i)) {
                    throw new Call.Fail(41413, "an invitation is waiting already");
                }
            }
        }
        CloudState.Invitation i = newInvitation(s, d, userId, Integer.parseInt(c.opt("type", "2")));
        i.inviteeId = to;
        return Call.ok(link(s, i));
    }

    private static boolean expired(CloudState.Invitation i) {
        return System.currentTimeMillis() / 1000 > i.created + i.expireIn;
    }

    private static CloudState.Invitation byToken(CloudState s, String token) {
        for (CloudState.Invitation i : s.invitations.values()) {
            if (i.token.equals(token)) {
                return i;
            }
        }
        return null;
    }

    static Object acceptByCode(Call c, CloudState s) {
        String userId = c.session(s).userId;
        CloudState.Invitation i = byToken(s, c.need("share_token"));
        if (i == null || expired(i) || (i.inviteeId != null && !i.inviteeId.equals(userId))) {
            throw new Call.Fail(41404, "QR code expired");
        }
        return answer(s, i, userId, true);
    }

    static Object accept(Call c, CloudState s) {
        String userId = c.session(s).userId;
        CloudState.Invitation i = byToken(s, c.need("share_token"));
        if (i == null || (i.inviteeId != null && !i.inviteeId.equals(userId))) {
            throw new Call.Fail(41401, "no such invitation");
        }
        if (expired(i)) {
            throw new Call.Fail(41401, "invitation expired");
        }
        return answer(s, i, userId, !"false".equals(c.opt("accept")));
    }

    private static Object answer(CloudState s, CloudState.Invitation i, String userId, boolean accept) {
        CloudState.Device d = s.devices.get(i.uid);
        if (d == null) {
            throw new Call.Fail(41406, "the camera is gone");
        }
        if (d.ownerId.equals(userId)) {
            throw new Call.Fail(41403, "the camera is yours");
        }
        if (d.shares.containsKey(userId)) {
            throw new Call.Fail(41409, "shared with you already");
        }
        if (i.state != 1 && i.inviteeId != null) {
            throw new Call.Fail(41409, "invitation answered already");
        }
        i.updated = System.currentTimeMillis() / 1000;
        if (!accept) {
            i.state = 3;
            return Call.ok();
        }
        if (d.shares.size() >= s.maxSharesPerDevice) {
            throw new Call.Fail(41402, "too many shares of this device");
        }
        CloudState.Share share = new CloudState.Share();
        share.inviteeId = userId;
        share.sharedTime = i.updated;
        d.shares.put(userId, share);
        i.state = 2;
        if (i.inviteeId == null) {
            i.inviteeId = userId;
        }
        return Call.ok();
    }

    static Object inviteeInvitations(Call c, CloudState s) {
        String userId = c.session(s).userId;
        JsonArray list = new JsonArray();
        for (CloudState.Invitation i : s.invitations.values()) {
            if (!userId.equals(i.inviteeId)) {
                continue;
            }
            CloudState.User by = s.users.get(i.inviterId);
            CloudState.Device d = s.devices.get(i.uid);
            list.add(CloudState.obj("id", i.id, "uid", i.uid, "type", i.type, "state", i.state,
                    "share_token", i.token, "share_by", i.inviterId, "share_to", i.inviteeId,
                    "expire_in", i.expireIn, "created_time", i.created, "updated_time", i.updated,
                    "time", i.created, "userid", by.id, "nickname", by.name, "img", by.img, "image", by.img,
                    "device_name", d == null ? "" : d.name));
        }
        return Call.ok(list);
    }

    static Object inviterInvitations(Call c, CloudState s) {
        String userId = c.session(s).userId;
        String uid = s.ownedBy(userId, c.need("uid")).uid;
        JsonArray list = new JsonArray();
        for (CloudState.Invitation i : s.invitations.values()) {
            if (!i.uid.equals(uid)) {
                continue;
            }
            CloudState.User to = i.inviteeId == null ? null : s.users.get(i.inviteeId);
            list.add(CloudState.obj("id", i.id, "type", i.type, "state", i.state, "share_token", i.token,
                    "share_by", i.inviterId, "share_to", i.inviteeId == null ? "" : i.inviteeId,
                    "created_time", i.created, "updated_time", i.updated,
                    "userid", to == null ? "" : to.id, "nickname", to == null ? "" : to.name, "image", to == null ? "" : to.img));
        }
        return Call.ok(list);
    }

    static Object sharedDetails(Call c, CloudState s) {
        String userId = c.session(s).userId;
        CloudState.Device d = s.ownedBy(userId, c.need("uid"));
        JsonArray list = new JsonArray();
        for (CloudState.Share share : d.shares.values()) {
            CloudState.User u = s.users.get(share.inviteeId);
            String nick = s.users.get(userId).friendNames.getOrDefault(u.id, u.name);
            list.add(CloudState.obj("userid", u.id, "nickname", nick, "image", u.img,
                    "sharedtime", share.sharedTime, "lastaccesstime", share.lastAccessTime,
                    "accesscount", share.accessCount, "accessright", share.accessRight));
        }
        return Call.ok(list);
    }

    private static CloudState.Share shareOf(CloudState.Device d, String inviteeId) {
        CloudState.Share share = d.shares.get(inviteeId);
        if (share == null) {
            throw new Call.Fail(20243, "not shared with this account");
        }
        return share;
    }

    static Object accessRight(Call c, CloudState s) {
        CloudState.Device d = s.ownedBy(c.session(s).userId, c.need("uid"));
        shareOf(d, c.need("inviteeid")).accessRight = c.need("access_right");
        return Call.ok();
    }

    static Object revoke(Call c, CloudState s) {
        CloudState.Device d = s.ownedBy(c.session(s).userId, c.need("uid"));
        d.shares.remove(shareOf(d, c.need("inviteeid")).inviteeId);
        return Call.ok();
    }

    static Object leave(Call c, CloudState s) {
        String userId = c.session(s).userId;
        CloudState.Device d = s.deviceOf(userId, c.need("uid"));
        d.shares.remove(shareOf(d, userId).inviteeId);
        return Call.ok();
    }

    /** Friends: the accounts I share a camera with or that share one with me, with my names for them. */
    static Object friends(Call c, CloudState s) {
        CloudState.User me = s.users.get(c.session(s).userId);
        if (!c.is("GET")) {
            String friend = c.need("friendid");
            if (!s.users.containsKey(friend)) {
                throw new Call.Fail(20200, "user not found");
            }
            me.friendNames.put(friend, c.need("name"));
            return Call.ok();
        }
        Map<String, Long> since = new LinkedHashMap<>();
        for (CloudState.Device d : s.devices.values()) {
            for (CloudState.Share share : d.shares.values()) {
                if (d.ownerId.equals(me.id)) {
                    since.merge(share.inviteeId, share.sharedTime, Math::min);
                } else if (share.inviteeId.equals(me.id)) {
                    since.merge(d.ownerId, share.sharedTime, Math::min);
                }
            }
        }
        JsonArray list = new JsonArray();
        since.forEach((id, time) -> {
            CloudState.User u = s.users.get(id);
            list.add(CloudState.obj("userid", id, "nickname", me.friendNames.getOrDefault(id, u.name),
                    "image", u.img, "time", time));
        });
        return Call.ok(list);
    }

    static Object record(Call c, CloudState s) {
        String userId = c.session(s).userId;
        CloudState.Share share = shareOf(s.deviceOf(userId, c.need("uid")), userId);
        share.accessCount++;
        share.lastAccessTime = System.currentTimeMillis() / 1000;
        return Call.ok();
    }
}
