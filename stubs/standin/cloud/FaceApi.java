/*
 * Cloud API stand-in: the face recognition paths (/event/v8/face...) - each account's face tags
 * (create, update, delete, append a picture), each camera's face-feature package record, the
 * faces seen in each alert, and presigned upload addresses that /files/<name> then keeps. A JSON
 * body the app signs (PostBody2: every exposed field but hmac, sorted, HMAC-SHA1 with the
 * session's "token&secret") is checked like a signed query.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class FaceApi {
    private FaceApi() {
    }

    /** Face tags by user id, then face id; feature packages by camera uid. */
    private static final Map<CloudState, Map<String, Map<Long, JsonObject>>> tags = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private static final Map<CloudState, Map<String, JsonObject>> packages = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/event/v8/face", FaceApi::featurePackage);
        r.put("/event/v8/face/list", FaceApi::list);
        r.put("/event/v8/face/create", FaceApi::create);
        r.put("/event/v8/face/update", FaceApi::update);
        r.put("/event/v8/face/group/append", FaceApi::append);
        r.put("/event/v8/face/alert", FaceApi::alerts);
        r.put("/event/v8/face/gen_presigned_url", FaceApi::presignedUrl);
    }

    private static Map<Long, JsonObject> tagsOf(CloudState s, String userId) {
        return tags.computeIfAbsent(s, k -> new LinkedHashMap<>()).computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    static JsonObject body(Call c) {
        if (c.body.length == 0) {
            return new JsonObject();
        }
        JsonElement e = JsonParser.parseString(new String(c.body, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** The session that signed the JSON body (or, without a signed body, the query). The app leaves
     * some of a body's fields out of its signature (which ones depends on the call), so the fields
     * besides seq, timestamp and userid may each be in or out of the signed text. */
    static String userOf(Call c, CloudState s, JsonObject body) {
        if (!body.has("hmac")) {
            return c.session(s).userId;
        }
        TreeMap<String, String> fields = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().equals("hmac") && e.getValue().isJsonPrimitive()) {
                fields.put(e.getKey(), e.getValue().getAsString());
            }
        }
        List<String> optional = new ArrayList<>(fields.keySet());
        optional.removeAll(List.of("seq", "timestamp", "userid"));
        String sent = body.get("hmac").getAsString();
        for (int leftOut = 0; leftOut < 1 << optional.size(); leftOut++) {
            List<String> pairs = new ArrayList<>();
            for (Map.Entry<String, String> f : fields.entrySet()) {
                int i = optional.indexOf(f.getKey());
                if (i < 0 || (leftOut & 1 << i) == 0) {
                    pairs.add(f.getKey() + "=" + f.getValue());
                }
            }
            String text = String.join("&", pairs);
            for (CloudState.Session session : s.sessions()) {
                if (sent.equals(Call.hmacSha1(session.token + "&" + session.secret, text))) {
                    return session.userId;
                }
            }
        }
        throw new Call.Fail(20202, "token invalid or signature mismatch");
    }

    /** GET: the camera's feature package record; POST: the app stores a new one. */
    static Object featurePackage(Call c, CloudState s) {
        Map<String, JsonObject> byUid = packages.computeIfAbsent(s, k -> new LinkedHashMap<>());
        if (c.is("GET")) {
            String uid = s.deviceOf(c.session(s).userId, c.need("uid")).uid;
            JsonObject p = byUid.get(uid);
            return Call.ok(p == null ? new JsonObject() : p.deepCopy());
        }
        JsonObject b = body(c);
        String userId = userOf(c, s, b);
        String uid = b.has("uid") ? b.get("uid").getAsString() : c.need("uid");
        s.deviceOf(userId, uid);
        JsonObject p = new JsonObject();
        for (String k : new String[]{"featureurl", "featurepwd", "featuremd5", "facemd5", "faceurl", "facepwd"}) {
            if (b.has(k)) {
                p.add(k, b.get(k));
            }
        }
        byUid.put(uid, p);
        return Call.ok();
    }

    static Object list(Call c, CloudState s) {
        String userId = c.session(s).userId;
        String uid = c.opt("uid", "");
        JsonArray out = new JsonArray();
        for (JsonObject t : tagsOf(s, userId).values()) {
            if (uid.isEmpty() || uid.equals(optString(t, "uid"))) {
                out.add(t.deepCopy());
            }
        }
        return Call.ok(out);
    }

    static Object create(Call c, CloudState s) {
        JsonObject b = body(c);
        String userId = userOf(c, s, b);
        String name = optString(b, "facename");
        Map<Long, JsonObject> mine = tagsOf(s, userId);
        for (JsonObject t : mine.values()) {
            if (!name.isEmpty() && name.equals(optString(t, "facename"))) {
                throw new Call.Fail(20252, "a face with this name exists");
            }
        }
        long faceId = Long.parseLong(s.newId());
        JsonObject tag = tagJson(b);
        tag.addProperty("faceid", faceId);
        tag.add("alertids", new JsonArray());
        addAlert(tag, optString(b, "alertid"));
        mine.put(faceId, tag);
        JsonObject data = new JsonObject();
        data.addProperty("faceid", faceId);
        return Call.ok(data);
    }

    /** POST changes a tag's name, picture or alert switch; DELETE removes it. */
    static Object update(Call c, CloudState s) {
        JsonObject b = body(c);
        String userId = userOf(c, s, b);
        long faceId = b.has("faceid") ? b.get("faceid").getAsLong() : -1;
        Map<Long, JsonObject> mine = tagsOf(s, userId);
        JsonObject tag = mine.get(faceId);
        if (tag == null) {
            throw new Call.Fail(20253, "no such face");
        }
        if (c.is("DELETE")) {
            mine.remove(faceId);
            return Call.ok();
        }
        JsonObject changed = tagJson(b);
        for (Map.Entry<String, JsonElement> e : changed.entrySet()) {
            tag.add(e.getKey(), e.getValue());
        }
        return Call.ok();
    }

    /** Another picture (from an alert) joins an existing face. */
    static Object append(Call c, CloudState s) {
        JsonObject b = body(c);
        String userId = userOf(c, s, b);
        long faceId = b.has("faceid") ? b.get("faceid").getAsLong() : -1;
        JsonObject tag = tagsOf(s, userId).get(faceId);
        if (tag == null) {
            throw new Call.Fail(20253, "no such face");
        }
        for (String k : new String[]{"faceurl", "facepwd", "facetag"}) {
            if (b.has(k) && !optString(b, k).isEmpty()) {
                tag.add(k, b.get(k));
            }
        }
        addAlert(tag, optString(b, "alertid"));
        return Call.ok();
    }

    /** The faces seen in the given alerts (all alerts when alertids is empty), grouped by alert. */
    static Object alerts(Call c, CloudState s) {
        String userId = c.session(s).userId;
        String wanted = c.opt("alertids", "");
        Map<String, JsonObject> byAlert = new LinkedHashMap<>();
        for (JsonObject tag : tagsOf(s, userId).values()) {
            for (JsonElement a : tag.getAsJsonArray("alertids")) {
                String alertId = a.getAsString();
                if (!wanted.isEmpty() && !("," + wanted + ",").contains("," + alertId + ",")) {
                    continue;
                }
                JsonObject item = byAlert.computeIfAbsent(alertId, id -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("alertid", id);
                    for (String k : new String[]{"faceid", "facetag", "faceurl", "facepwd"}) {
                        o.add(k, new JsonArray());
                    }
                    return o;
                });
                item.getAsJsonArray("faceid").add(tag.get("faceid"));
                item.getAsJsonArray("facetag").add(optString(tag, "facetag"));
                item.getAsJsonArray("faceurl").add(optString(tag, "faceurl"));
                item.getAsJsonArray("facepwd").add(optString(tag, "facepwd"));
            }
        }
        JsonArray list = new JsonArray();
        byAlert.values().forEach(list::add);
        JsonObject data = new JsonObject();
        data.add("alerts", list);
        return Call.ok(data);
    }

    /** A fresh /files/ address and key: type 0 for a face picture, 1 for a feature package. */
    static Object presignedUrl(Call c, CloudState s) {
        String userId = c.session(s).userId;
        String uid = c.need("uid");
        if (s.devices.containsKey(uid)) {
            s.deviceOf(userId, uid);
        }
        boolean feature = "1".equals(c.opt("type", "0"));
        String name = (feature ? "feature-" : "face-") + s.newId() + (feature ? ".tar" : ".jpg");
        String key = CloudState.secret(8);
        JsonObject data = new JsonObject();
        data.addProperty(feature ? "featureUrl" : "faceUrl", s.baseUrl + "/files/" + name);
        data.addProperty(feature ? "featurePwd" : "facePwd", key);
        return Call.ok(data);
    }

    private static JsonObject tagJson(JsonObject b) {
        JsonObject t = new JsonObject();
        for (String k : new String[]{"uid", "faceurl", "facepwd", "facetag", "facename", "facealertswitch"}) {
            if (b.has(k)) {
                t.add(k, b.get(k));
            }
        }
        return t;
    }

    private static void addAlert(JsonObject tag, String alertId) {
        if (!alertId.isEmpty()) {
            JsonArray ids = tag.getAsJsonArray("alertids");
            for (JsonElement e : ids) {
                if (e.getAsString().equals(alertId)) {
                    return;
                }
            }
            ids.add(alertId);
        }
    }

    private static String optString(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
