/*
 * Cloud API stand-in: the doorbell's voice replies (/vas/v8/file/...) - an upload address for a
 * recorded file (the file itself is then PUT to /files/<name>, which MiscApi keeps), the callback
 * that records an uploaded voice, the list of a user's voices, renaming. GET calls are signed in
 * the query, POST bodies carry the HMAC of their fields (checked as FaceApi checks them).
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class VoiceApi {
    private VoiceApi() {
    }

    /** The voices each cloud keeps, by id. */
    private static final Map<CloudState, Map<Long, JsonObject>> voices =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/vas/v8/file/getUploadAddress", VoiceApi::uploadAddress);
        r.put("/vas/v8/file/callback", VoiceApi::callback);
        r.put("/vas/v8/file/getListByRefId", VoiceApi::list);
        r.put("/vas/v8/file/update", VoiceApi::rename);
    }

    private static Map<Long, JsonObject> of(CloudState s) {
        return voices.computeIfAbsent(s, k -> new LinkedHashMap<>());
    }

    static Object uploadAddress(Call c, CloudState s) {
        c.session(s);
        return Call.ok(CloudState.obj("url", s.baseUrl + "/files/voice-" + s.newId() + ".aac"));
    }

    /** An uploaded file becomes a voice of the user (refId) that signed the call. */
    static Object callback(Call c, CloudState s) {
        JsonObject b = FaceApi.body(c);
        FaceApi.userOf(c, s, b);
        String url = b.get("url").getAsString();
        if (!s.files.containsKey(url.substring(url.lastIndexOf('/') + 1))) {
            throw new Call.Fail(40400, "nothing uploaded at " + url);
        }
        JsonObject v = new JsonObject();
        v.addProperty("id", Long.parseLong(s.newId()));
        for (String k : new String[]{"name", "url", "contentLength", "duration", "refId", "description"}) {
            v.add(k, b.get(k));
        }
        v.addProperty("createTime", System.currentTimeMillis());
        of(s).put(v.get("id").getAsLong(), v);
        return Call.ok(CloudState.obj("id", v.get("id").getAsLong()));
    }

    static Object list(Call c, CloudState s) {
        c.session(s);
        JsonArray list = new JsonArray();
        for (JsonObject v : of(s).values()) {
            if (v.get("refId").getAsString().equals(c.need("refId"))) {
                list.add(v.deepCopy());
            }
        }
        return Call.ok(list);
    }

    static Object rename(Call c, CloudState s) {
        JsonObject b = FaceApi.body(c);
        FaceApi.userOf(c, s, b);
        JsonObject v = of(s).get(Long.parseLong(b.get("id").getAsString()));
        if (v == null) {
            throw new Call.Fail(40400, "no such voice");
        }
        v.add("name", b.get("name"));
        return Call.ok();
    }
}
