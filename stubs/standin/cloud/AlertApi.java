/*
 * Cloud API stand-in: the alert paths - alerts the cameras raised (CloudStandIn.raiseAlert) listed
 * by time, the event queries, deleting alerts and the list of deleted ones, each camera's push
 * settings (v2/v4/v5 forms), the app and online-state push flags, the scene (home/away mode)
 * state with its camera set, and the message centre's device-state messages (/messages).
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AlertApi {
    private AlertApi() {
    }

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/v2/alert/list", (c, s) -> alertList(c, s, false));
        r.put("/v5/alert/del_list", (c, s) -> alertList(c, s, true));
        r.put("/v4/alert/events", AlertApi::deleteEvents);
        r.put("/v5/alert/events", AlertApi::events);
        r.put("/v5/alert/events/top", AlertApi::topEvent);
        r.put("/v2/alert/get_push", AlertApi::getPush);
        r.put("/v4/alert/push_prop", AlertApi::setPush);
        r.put("/v5/alert/push_prop", AlertApi::setPush);
        r.put("/v4/alert/app_push_prop", AlertApi::appPushProp);
        r.put("/v5/alert/online_state_push_prop", AlertApi::onlinePushProp);
        r.put("/v5/scenes/devices", AlertApi::sceneDevices);
        r.put("/v5/scenes/cur_stat", AlertApi::sceneStat);
        r.put("/messages", AlertApi::messages);
    }

    private static final Set<String> NOT_PROPS = Set.of("seq", "userid", "user_id", "uid", "hmac");

    /** Seconds, whether the app sent seconds or milliseconds. */
    private static long seconds(long t) {
        return t > 100_000_000_000L ? t / 1000 : t;
    }

    private static List<CloudState.Alert> visible(CloudState s, String userId, boolean deleted) {
        List<CloudState.Alert> out = new ArrayList<>();
        for (CloudState.Alert a : s.alerts) {
            CloudState.Device d = s.devices.get(a.uid);
            if (a.deleted == deleted && d != null && (d.ownerId.equals(userId) || d.shares.containsKey(userId))) {
                out.add(a);
            }
        }
        // Newest first; of alerts raised in the same second, the one raised last.
        out.sort(Comparator.comparingLong((CloudState.Alert a) -> a.time).thenComparingLong(a -> Long.parseLong(a.id))
                .reversed());
        return out;
    }

    /** An alert as the lists hand it out; their readers (alert sync) take the time in milliseconds. */
    private static JsonObject alertJson(CloudState.Alert a) {
        return CloudState.obj("id", a.id, "uid", a.uid, "time", a.time * 1000, "type", a.type, "sub_type", a.subType,
                "pic_urls", a.picUrls, "video_urls", a.videoUrls, "pic_pwd", a.picPwd, "video_pwd", a.videoPwd,
                "category", a.category, "message", a.message);
    }

    /** An alert as the event queries hand it out; their readers (the warning's WarnMode) take the time in seconds. */
    private static JsonObject eventJson(CloudState.Alert a) {
        JsonObject o = alertJson(a);
        o.addProperty("time", a.time);
        return o;
    }

    static Object alertList(Call c, CloudState s, boolean deleted) {
        String userId = c.session(s).userId;
        long from = seconds(c.optLong("from", 0));
        long to = seconds(c.optLong("to", Long.MAX_VALUE / 1000));
        long limit = c.optLong("limit", 50);
        JsonArray list = new JsonArray();
        for (CloudState.Alert a : visible(s, userId, deleted)) {
            if (a.time >= from && a.time <= to && (limit <= 0 || list.size() < limit)) {
                list.add(alertJson(a));
            }
        }
        return Call.ok(list);
    }

    static Object deleteEvents(Call c, CloudState s) {
        String userId = c.session(s).userId;
        JsonElement events = JsonParser.parseString(c.need("events"));
        for (JsonElement e : events.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String uid = o.get("uid").getAsString();
            s.deviceOf(userId, uid);
            long time = seconds(o.get("time").getAsLong());
            for (CloudState.Alert a : s.alerts) {
                if (a.uid.equals(uid) && a.time == time) {
                    a.deleted = true;
                }
            }
        }
        return Call.ok();
    }

    static Object events(Call c, CloudState s) {
        String userId = c.session(s).userId;
        String uid = s.deviceOf(userId, c.need("uid")).uid;
        long from = c.optLong("start_time", 0);
        long to = c.optLong("end_time", Long.MAX_VALUE);
        long page = c.optLong("page", 0);
        long perPage = Math.max(1, c.optLong("per_page", 20));
        JsonArray list = new JsonArray();
        long skip = page * perPage;
        for (CloudState.Alert a : visible(s, userId, false)) {
            if (a.uid.equals(uid) && a.time >= from && a.time <= to && skip-- <= 0 && list.size() < perPage) {
                list.add(eventJson(a));
            }
        }
        return Call.ok(list);
    }

    static Object topEvent(Call c, CloudState s) {
        long limit = Math.max(1, c.optLong("limit", 1));
        JsonArray list = new JsonArray();
        for (CloudState.Alert a : visible(s, c.session(s).userId, false)) {
            if (list.size() < limit) {
                list.add(eventJson(a));
            }
        }
        return Call.ok(list);
    }

    static Object getPush(Call c, CloudState s) {
        CloudState.Device d = s.deviceOf(c.session(s).userId, c.need("uid"));
        JsonObject data = CloudState.obj("pushflag", "1", "starttime", "0", "endtime", "24", "uploadflag", "1",
                "pushinterval", 0, "timeperiod", "");
        d.pushProps.forEach((k, v) -> data.addProperty(k, v));
        if (d.pushProps.containsKey("pushinterval")) {
            data.addProperty("pushinterval", Integer.parseInt(d.pushProps.get("pushinterval")));
        }
        if (d.pushProps.containsKey("timeperiods")) {
            data.addProperty("timeperiod", d.pushProps.get("timeperiods"));
        }
        return Call.ok(data);
    }

    static Object setPush(Call c, CloudState s) {
        CloudState.Device d = s.deviceOf(c.session(s).userId, c.need("uid"));
        for (String[] p : c.params) {
            if (!NOT_PROPS.contains(p[0])) {
                d.pushProps.put(p[0], p[1]);
            }
        }
        return Call.ok();
    }

    static Object appPushProp(Call c, CloudState s) {
        CloudState.Device d = s.deviceOf(c.session(s).userId, c.need("uid"));
        if (!c.is("GET")) {
            d.appPushFlag = c.need("app_push_flag");
        }
        return Call.ok(CloudState.obj("app_push_flag", d.appPushFlag));
    }

    static Object onlinePushProp(Call c, CloudState s) {
        CloudState.Device d = s.deviceOf(c.session(s).userId, c.need("uid"));
        if (!c.is("GET")) {
            d.onlinePushFlag = c.need("flag");
        }
        return Call.ok(CloudState.obj("flag", d.onlinePushFlag));
    }

    static Object sceneDevices(Call c, CloudState s) {
        CloudState.User u = s.users.get(c.session(s).userId);
        if (!c.is("GET")) {
            String uids = c.opt("uids", "");
            for (String uid : uids.split(",")) {
                if (!uid.isEmpty()) {
                    s.deviceOf(u.id, uid);
                }
            }
            u.sceneUids = uids;
        } else if (u.sceneUids == null) {
            throw new Call.Fail(20200, "no scene set yet");
        }
        return Call.ok(CloudState.obj("uids", u.sceneUids));
    }

    static Object sceneStat(Call c, CloudState s) {
        CloudState.User u = s.users.get(c.session(s).userId);
        if (!c.is("GET")) {
            u.sceneId = Integer.parseInt(c.need("scene_id"));
            u.sceneStat = Integer.parseInt(c.need("stat"));
        }
        return Call.ok(CloudState.obj("scene_id", u.sceneId, "stat", u.sceneStat, "uids", u.sceneUids == null ? "" : u.sceneUids));
    }

    /** A device-state message (msg_type 1, subType 0 offline) for the camera's owner, timed now (seconds). */
    static void deviceMessage(CloudState s, CloudState.Device d, int subType) {
        s.deviceMessages.add(CloudState.obj("to", d.ownerId, "msg_type", 1, "msg_sub_type", subType,
                "time", System.currentTimeMillis() / 1000, "uid", d.uid, "user_id", d.ownerId, "name", d.name, "extra", ""));
    }

    /** The signed-in user's messages of msg_type (all types when left out) in [start_time, end_time], newest first. */
    static Object messages(Call c, CloudState s) {
        String userId = c.session(s).userId;
        long from = seconds(c.optLong("start_time", 0));
        long to = seconds(c.optLong("end_time", Long.MAX_VALUE / 1000));
        String type = c.opt("msg_type", null);
        long rows = Math.max(1, c.optLong("row_count", 20));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject m : s.deviceMessages) {
            long t = m.get("time").getAsLong();
            if (m.get("to").getAsString().equals(userId) && t >= from && t <= to
                    && (type == null || type.equals(m.get("msg_type").getAsString()))) {
                hits.add(m);
            }
        }
        hits.sort(Comparator.comparingLong((JsonObject m) -> m.get("time").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        hits.stream().limit(rows).forEach(list::add);
        return Call.ok(CloudState.obj("list", list, "hasMore", hits.size() > rows));
    }
}
