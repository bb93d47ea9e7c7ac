/*
 * Cloud stand-in, baby-service paths (bs/v8/...): stands in for the vendor's baby service that the
 * baby-cam screens call through BabyHttp (BabyInfoApi, BabyReportApi, BabyVoiceApi). It keeps, per
 * account, the babies and which cameras each is bound to, the cameras' baby settings, the diary
 * entries made from the cameras' captures, the recorded voices and the play mode, the files the app
 * uploads (avatars, voices) under upload addresses it hands out, and the baby service's purchase
 * state. Reports (night activity, cries, rest, time in bed, temperature and humidity) are worked out
 * from the events the cameras report (recordEvent). Nothing is canned: an account without a
 * purchase gets "not subscribed", a purchase past its end "expired".
 *
 * CloudStandIn hands it every path under "/bs/" and "/files/baby/" (uploads); replies are
 * {"code":"20000","msg":"ok","data":...} or an error code with a message. A call the app signs in
 * its query (hmac) must carry the signature of a signed-in session.
 */
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BabyServiceHandler {
    public static final String OK = "20000";
    public static final String NOT_FOUND = "40400";
    public static final String BAD_REQUEST = "40000";

    /** Service states as the app reads them (BabyServiceStatus). */
    public static final int SERVICE_UNAVAILABLE = 0;
    public static final int SERVICE_AVAILABLE = 20;
    public static final int SERVICE_EXPIRED = 50;

    /** Event kinds a camera reports. */
    public static final String EVENT_CRY = "cry";
    public static final String EVENT_ACTIVE = "active";
    public static final String EVENT_REST = "rest";
    public static final String EVENT_AWAY = "away";
    public static final String EVENT_CLIMATE = "climate";
    public static final String EVENT_CAPTURE = "capture";

    private static final long DAY = 24L * 3600 * 1000;

    private final String baseUrl;
    private final Gson gson = new Gson();
    private final AtomicLong ids = new AtomicLong(1000);

    private final Map<Long, JsonObject> babies = new LinkedHashMap<>();
    private final Map<Long, Set<String>> babyDevices = new HashMap<>();
    private final Map<String, JsonObject> camConfigs = new HashMap<>();
    private final Map<Long, JsonObject> diaries = new LinkedHashMap<>();
    private final Map<Long, JsonObject> voices = new LinkedHashMap<>();
    private final Map<String, Integer> playModes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Long> serviceEnd = new HashMap<>();
    private final Map<String, List<long[]>> events = new HashMap<>();
    private final Map<Long, JsonObject> videoSummaries = new LinkedHashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>();

    private static final Map<CloudState, BabyServiceHandler> handlers = new WeakHashMap<>();

    /** The baby service of one stand-in (its state). */
    static synchronized BabyServiceHandler of(CloudState state) {
        return handlers.computeIfAbsent(state, s -> new BabyServiceHandler(s.baseUrl));
    }

    /** baseUrl: the stand-in's own address, e.g. "http://127.0.0.1:8123", for upload addresses. */
    BabyServiceHandler(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    // ---- what the rest of the stand-ins (billing, cameras) and tests tell it ----

    /** A completed purchase of the baby service for this account, running until endTime (ms). */
    public synchronized void purchase(String userid, long endTime) {
        serviceEnd.put(userid, endTime);
    }

    /**
     * An event of the camera uid at time (ms): kind is one of the EVENT_ constants; duration in
     * seconds for cry/active/rest/away, value the activity level for "active", temperature (tenths
     * are not kept) and humidity for "climate". A "capture" makes a diary entry for the baby the
     * camera is bound to, with picture (PNG/JPEG bytes) as its image.
     */
    public synchronized void recordEvent(String uid, long time, String kind, int duration, int value) {
        events.computeIfAbsent(uid, k -> new ArrayList<>()).add(new long[]{time, kindCode(kind), duration, value, 0});
    }

    public synchronized void recordClimate(String uid, long time, int temperature, int humidity) {
        events.computeIfAbsent(uid, k -> new ArrayList<>()).add(new long[]{time, kindCode(EVENT_CLIMATE), 0, temperature, humidity});
    }

    public synchronized long recordCapture(String uid, long time, byte[] picture) {
        Long babyId = babyOfDevice(uid);
        if (babyId == null) {
            return -1;
        }
        JsonObject baby = babies.get(babyId);
        if (baby.get("diaryState").getAsInt() == 0) {
            return -1;
        }
        long id = ids.incrementAndGet();
        String name = "diary-" + id + ".jpg";
        files.put(name, picture);
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("babyId", babyId);
        d.addProperty("userId", baby.get("userId").getAsString());
        d.addProperty("devUid", uid);
        d.addProperty("createTime", time);
        d.addProperty("sourceType", 1);
        d.addProperty("description", "");
        d.addProperty("imageUrl", baseUrl + "/files/baby/" + name);
        d.addProperty("nonce", "");
        diaries.put(id, d);
        return id;
    }

    /** A night-summary video of the baby (what the camera made of a night). */
    public synchronized long recordVideoSummary(long babyId, long startTime, long endTime, String url) {
        long id = ids.incrementAndGet();
        JsonObject v = new JsonObject();
        JsonObject baby = babies.get(babyId);
        v.addProperty("babyId", babyId);
        v.addProperty("cdate", endTime);
        v.addProperty("startTime", startTime);
        v.addProperty("endTime", endTime);
        v.addProperty("userId", baby == null ? 0 : Long.parseLong(baby.get("userId").getAsString()));
        v.addProperty("videoSummaryId", id);
        v.addProperty("videoSummaryUrl", url);
        videoSummaries.put(id, v);
        return id;
    }

    public synchronized int feedbackCount() {
        return feedback.size();
    }

    // ---- HTTP ----

    Object handle(Call call, CloudState state) {
        String path = call.path.replaceAll("/+", "/");
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        Map<String, String> query = new HashMap<>();
        for (String[] p : call.params) {
            query.putIfAbsent(p[0], p[1]);
        }
        if (path.startsWith("files/baby/")) {
            return serveFile(call.method, path.substring("files/baby/".length()), call.body);
        }
        if (query.containsKey("hmac")) {
            call.session(state);
        }
        String text = new String(call.body, StandardCharsets.UTF_8).trim();
        JsonElement json = text.isEmpty() || !text.startsWith("{") ? JsonNull.INSTANCE : JsonParser.parseString(text);
        synchronized (this) {
            return route(call.method, path, query, json.isJsonObject() ? json.getAsJsonObject() : new JsonObject());
        }
    }

    private JsonObject route(String method, String path, Map<String, String> q, JsonObject body) {
        String[] p = path.split("/");
        if (p.length < 3 || !"bs".equals(p[0]) || !"v8".equals(p[1])) {
            return error(NOT_FOUND, "no such path " + path);
        }
        String area = p[2];
        String a3 = p.length > 3 ? p[3] : "";
        String a4 = p.length > 4 ? p[4] : "";
        String a5 = p.length > 5 ? p[5] : "";
        switch (area) {
            case "baby":
                if ("list".equals(a3)) return ok(babiesOf(a4));
                if ("save".equals(a3)) return saveBaby(body);
                if ("update".equals(a3)) return updateBaby(body);
                if ("headimg".equals(a3)) return ok(obj("headImg", newUploadAddress("avatar-" + a4 + "-" + ids.incrementAndGet() + ".jpg")));
                if ("switch".equals(a3)) return "POST".equals(method) ? setSwitch(body) : getSwitch(Long.parseLong(a4));
                if ("equipment".equals(a3)) return equipment(method, a4, q, body);
                if ("report".equals(a3)) return report(a4, Long.parseLong(a5), q);
                if ("DELETE".equals(method)) return deleteBaby(Long.parseLong(a3));
                break;
            case "storage":
                if ("status".equals(a3)) return ok(serviceStatus(q.get("userid")));
                break;
            case "diary":
                if ("list".equals(a3)) return diaryList(q);
                if ("calendar".equals(a3)) return diaryCalendar(q);
                if ("edit".equals(a3)) return editDiary(body);
                if ("getDiaryStorage".equals(a3)) return diaryStorage(q.get("userid"));
                if ("DELETE".equals(method)) return diaries.remove(Long.parseLong(a3)) != null ? ok(JsonNull.INSTANCE) : error(NOT_FOUND, "no diary");
                break;
            case "videoSummary":
                if ("list".equals(a3)) return videoSummaryList(Long.parseLong(q.get("babyId")));
                if ("DELETE".equals(method)) return videoSummaries.remove(Long.parseLong(a3)) != null ? ok(JsonNull.INSTANCE) : error(NOT_FOUND, "no video");
                break;
            case "feedback":
                if ("save".equals(a3)) {
                    feedback.add(body);
                    return ok(new com.google.gson.JsonPrimitive("ok"));
                }
                break;
            case "recording":
                return recording(method, a3, q, body);
            default:
                break;
        }
        return error(NOT_FOUND, "no such path " + path);
    }

    // ---- babies ----

    private JsonArray babiesOf(String userId) {
        JsonArray list = new JsonArray();
        for (JsonObject b : babies.values()) {
            if (b.get("userId").getAsString().equals(userId)) {
                list.add(babyJson(b));
            }
        }
        return list;
    }

    private JsonObject babyJson(JsonObject b) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "gender", "birth", "headImg", "userId"}) {
            o.add(k, b.get(k));
        }
        return o;
    }

    private JsonObject saveBaby(JsonObject bean) {
        String name = str(bean, "name");
        if (name.isEmpty()) {
            return error(BAD_REQUEST, "name missing");
        }
        long id = ids.incrementAndGet();
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        b.addProperty("name", name);
        b.addProperty("gender", Integer.parseInt(str(bean, "gender", "0")));
        b.addProperty("birth", Long.parseLong(str(bean, "birth", "0")));
        b.addProperty("headImg", str(bean, "headImg"));
        b.addProperty("userId", str(bean, "userId", str(bean, "userid")));
        b.addProperty("diaryState", 1);
        b.addProperty("sleepState", 1);
        babies.put(id, b);
        return ok(obj("id", id));
    }

    private JsonObject updateBaby(JsonObject bean) {
        JsonObject b = babies.get(Long.parseLong(str(bean, "id", "-1")));
        if (b == null) {
            return error(NOT_FOUND, "no such baby");
        }
        if (bean.has("name")) b.addProperty("name", str(bean, "name"));
        if (bean.has("gender")) b.addProperty("gender", Integer.parseInt(str(bean, "gender")));
        if (bean.has("birth")) b.addProperty("birth", Long.parseLong(str(bean, "birth")));
        if (bean.has("headImg")) b.addProperty("headImg", str(bean, "headImg"));
        return ok(JsonNull.INSTANCE);
    }

    private JsonObject deleteBaby(long id) {
        if (babies.remove(id) == null) {
            return error(NOT_FOUND, "no such baby");
        }
        babyDevices.remove(id);
        return ok(JsonNull.INSTANCE);
    }

    private JsonObject getSwitch(long id) {
        JsonObject b = babies.get(id);
        if (b == null) return error(NOT_FOUND, "no such baby");
        JsonObject o = new JsonObject();
        o.add("diaryState", b.get("diaryState"));
        o.add("sleepState", b.get("sleepState"));
        return ok(o);
    }

    private JsonObject setSwitch(JsonObject bean) {
        JsonObject b = babies.get(Long.parseLong(str(bean, "id", "-1")));
        if (b == null) return error(NOT_FOUND, "no such baby");
        b.addProperty("diaryState", Integer.parseInt(str(bean, "diaryState", "0")));
        b.addProperty("sleepState", Integer.parseInt(str(bean, "sleepState", "0")));
        return ok(JsonNull.INSTANCE);
    }

    private Long babyOfDevice(String uid) {
        for (Map.Entry<Long, Set<String>> e : babyDevices.entrySet()) {
            if (e.getValue().contains(uid) && babies.containsKey(e.getKey())) {
                return e.getKey();
            }
        }
        return null;
    }

    private JsonObject equipment(String method, String a4, Map<String, String> q, JsonObject body) {
        if ("bind".equals(a4)) {
            long babyId = Long.parseLong(str(body, "babyId", "-1"));
            String uid = str(body, "uid");
            if (!babies.containsKey(babyId) || uid.isEmpty()) return error(NOT_FOUND, "no such baby");
            // a camera watches one baby at a time
            for (Set<String> s : babyDevices.values()) s.remove(uid);
            babyDevices.computeIfAbsent(babyId, k -> new LinkedHashSet<>()).add(uid);
            return ok(JsonNull.INSTANCE);
        }
        if ("switch".equals(a4)) {
            if ("POST".equals(method)) {
                JsonObject c = config(str(body, "uid"));
                for (String k : new String[]{"lessHumidityThreshold", "lessTemperatureThreshold", "moreHumidityThreshold", "moreTemperatureThreshold", "temperatureHumidityState"}) {
                    if (body.has(k)) c.addProperty(k, Integer.parseInt(str(body, k)));
                }
                return ok(JsonNull.INSTANCE);
            }
            return ok(config(q.get("uid")));
        }
        if (a4.isEmpty()) {
            Long babyId = babyOfDevice(q.get("uid"));
            return babyId == null ? ok(JsonNull.INSTANCE) : ok(babyJson(babies.get(babyId)));
        }
        long babyId = Long.parseLong(a4);
        if ("DELETE".equals(method)) {
            Set<String> s = babyDevices.get(babyId);
            return s != null && s.remove(q.get("uid")) ? ok(JsonNull.INSTANCE) : error(NOT_FOUND, "not bound");
        }
        JsonArray list = new JsonArray();
        for (String uid : babyDevices.getOrDefault(babyId, new LinkedHashSet<>())) {
            list.add(obj("uid", uid));
        }
        return ok(list);
    }

    private JsonObject config(String uid) {
        return camConfigs.computeIfAbsent(uid, k -> {
            JsonObject c = new JsonObject();
            c.addProperty("lessHumidityThreshold", 30);
            c.addProperty("moreHumidityThreshold", 70);
            c.addProperty("lessTemperatureThreshold", 18);
            c.addProperty("moreTemperatureThreshold", 28);
            c.addProperty("temperatureHumidityState", 0);
            c.addProperty("humidityThresholdMin", 0);
            c.addProperty("humidityThresholdMax", 100);
            c.addProperty("temperatureThresholdMin", 0);
            c.addProperty("temperatureThresholdMax", 40);
            return c;
        });
    }

    // ---- service ----

    private JsonObject serviceStatus(String userid) {
        JsonObject o = new JsonObject();
        Long end = userid == null ? null : serviceEnd.get(userid);
        int status = end == null ? SERVICE_UNAVAILABLE : end > System.currentTimeMillis() ? SERVICE_AVAILABLE : SERVICE_EXPIRED;
        o.addProperty("endTime", end == null ? -1 : end);
        o.addProperty("subscribeStatus", status);
        o.add("uids", new JsonArray());
        return o;
    }

    private boolean serviceActive(String userid) {
        Long end = serviceEnd.get(userid);
        return end != null && end > System.currentTimeMillis();
    }

    private JsonObject diaryStorage(String userid) {
        long size = 0;
        int count = 0;
        for (JsonObject d : diaries.values()) {
            if (d.get("userId").getAsString().equals(userid)) {
                count++;
                String url = d.get("imageUrl").getAsString();
                byte[] f = files.get(url.substring(url.lastIndexOf('/') + 1));
                size += f == null ? 0 : f.length;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("imageCount", count);
        o.addProperty("storageSize", size);
        o.addProperty("updateTime", System.currentTimeMillis());
        o.addProperty("userid", userid == null ? -1 : Long.parseLong(userid));
        return ok(o);
    }

    // ---- diary ----

    private List<JsonObject> diariesOf(Map<String, String> q) {
        long babyId = Long.parseLong(q.getOrDefault("babyId", "-1"));
        long start = Long.parseLong(q.getOrDefault("startTime", "0"));
        long end = Long.parseLong(q.getOrDefault("endTime", String.valueOf(Long.MAX_VALUE)));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : diaries.values()) {
            long t = d.get("createTime").getAsLong();
            if (d.get("babyId").getAsLong() == babyId && t >= start && t < end) {
                list.add(d);
            }
        }
        // newest first
        list.sort(Comparator.comparingLong((JsonObject d) -> d.get("createTime").getAsLong()).reversed()
                .thenComparing(Comparator.comparingLong((JsonObject d) -> d.get("id").getAsLong()).reversed()));
        return list;
    }

    private JsonObject diaryList(Map<String, String> q) {
        if (!serviceActive(q.get("userid"))) {
            return error("40300", "baby service not active");
        }
        List<JsonObject> all = diariesOf(q);
        long nextId = Long.parseLong(q.getOrDefault("nextId", "-1"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        int from = 0;
        if (nextId != -1) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).get("id").getAsLong() == nextId) {
                    from = i;
                    break;
                }
            }
        }
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + limit); i++) {
            page.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("nextId", from + limit < all.size() ? all.get(from + limit).get("id").getAsLong() : -1);
        o.add("list", page);
        return ok(o);
    }

    private JsonObject diaryCalendar(Map<String, String> q) {
        Map<Long, Integer> perDay = new java.util.TreeMap<>();
        for (JsonObject d : diariesOf(q)) {
            perDay.merge(startOfDay(d.get("createTime").getAsLong()), 1, Integer::sum);
        }
        JsonArray list = new JsonArray();
        long babyId = Long.parseLong(q.getOrDefault("babyId", "-1"));
        for (Map.Entry<Long, Integer> e : perDay.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("babyId", babyId);
            o.addProperty("date", e.getKey());
            o.addProperty("count", e.getValue());
            list.add(o);
        }
        return ok(list);
    }

    private JsonObject editDiary(JsonObject bean) {
        JsonObject d = diaries.get(Long.parseLong(str(bean, "id", "-1")));
        if (d == null) return error(NOT_FOUND, "no diary");
        d.addProperty("description", str(bean, "description"));
        return ok(JsonNull.INSTANCE);
    }

    // ---- reports, from the events of the baby's cameras ----

    private List<long[]> eventsOf(long babyId, long start, long end, String kind) {
        List<long[]> list = new ArrayList<>();
        int code = kindCode(kind);
        for (String uid : babyDevices.getOrDefault(babyId, new LinkedHashSet<>())) {
            for (long[] e : events.getOrDefault(uid, new ArrayList<>())) {
                if (e[1] == code && e[0] >= start && e[0] < end) list.add(e);
            }
        }
        list.sort(Comparator.comparingLong(e -> e[0]));
        return list;
    }

    private JsonObject report(String kind, long babyId, Map<String, String> q) {
        long start = Long.parseLong(q.getOrDefault("startTime", "0"));
        long end = q.containsKey("endTime") ? Long.parseLong(q.get("endTime")) : start + DAY;
        switch (kind) {
            case "temperaturehumidity": {
                JsonArray temps = new JsonArray();
                JsonArray hums = new JsonArray();
                for (long[] e : eventsOf(babyId, start, end, EVENT_CLIMATE)) {
                    JsonObject t = new JsonObject();
                    t.addProperty("temperature", e[3]);
                    t.addProperty("timestamp", e[0] / 1000);
                    temps.add(t);
                    JsonObject h = new JsonObject();
                    h.addProperty("humidity", e[4]);
                    h.addProperty("timestamp", e[0] / 1000);
                    hums.add(h);
                }
                JsonObject data = new JsonObject();
                data.add("temperatures", temps);
                data.add("humiditys", hums);
                JsonObject item = new JsonObject();
                item.addProperty("reportTime", start);
                item.add("reportData", data);
                JsonArray list = new JsonArray();
                if (temps.size() > 0) list.add(item);
                return ok(list);
            }
            case "calendar": {
                Map<Long, Integer> perDay = new java.util.TreeMap<>();
                for (String k : new String[]{EVENT_CRY, EVENT_ACTIVE, EVENT_REST, EVENT_AWAY, EVENT_CLIMATE}) {
                    for (long[] e : eventsOf(babyId, start, end, k)) perDay.merge(startOfDay(e[0]), 1, Integer::sum);
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<Long, Integer> e : perDay.entrySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("babyId", babyId);
                    o.addProperty("dataCount", e.getValue());
                    o.addProperty("dataTime", e.getKey() / 1000);
                    list.add(o);
                }
                return ok(list);
            }
            case "activecry": {
                JsonObject data = new JsonObject();
                data.add("crys", dots(eventsOf(babyId, start, end, EVENT_CRY), false));
                data.add("rests", dots(eventsOf(babyId, start, end, EVENT_REST), false));
                data.add("aways", dots(eventsOf(babyId, start, end, EVENT_AWAY), false));
                data.add("actives", dots(eventsOf(babyId, start, end, EVENT_ACTIVE), true));
                JsonObject item = new JsonObject();
                item.addProperty("reportTime", start);
                item.add("reportData", data);
                JsonArray list = new JsonArray();
                list.add(item);
                return ok(list);
            }
            case "summary":
            case "inbed": {
                long active = sum(eventsOf(babyId, start, end, EVENT_ACTIVE));
                long rest = sum(eventsOf(babyId, start, end, EVENT_REST));
                JsonObject o = new JsonObject();
                o.addProperty("inbedTime", active + rest);
                o.addProperty("cryTimes", eventsOf(babyId, start, end, EVENT_CRY).size());
                o.addProperty("activeTime", active);
                o.addProperty("restTime", rest);
                if ("inbed".equals(kind)) return ok(o);
                JsonArray list = new JsonArray();
                list.add(o);
                return ok(list);
            }
            default:
                return error(NOT_FOUND, "no such report " + kind);
        }
    }

    private static JsonArray dots(List<long[]> list, boolean active) {
        JsonArray arr = new JsonArray();
        for (long[] e : list) {
            JsonObject d = new JsonObject();
            // a dot ends at its timestamp (seconds) and lasts "time" seconds before it
            d.addProperty("timestamp", e[0] / 1000 + e[2]);
            if (active) {
                d.addProperty("activeTime", e[2]);
                d.addProperty("activeValue", e[3]);
                d.addProperty("activeCount", 1);
            } else {
                d.addProperty("time", e[2]);
            }
            arr.add(d);
        }
        return arr;
    }

    private static long sum(List<long[]> list) {
        long s = 0;
        for (long[] e : list) s += e[2];
        return s;
    }

    private JsonObject videoSummaryList(long babyId) {
        JsonArray list = new JsonArray();
        for (JsonObject v : videoSummaries.values()) {
            if (v.get("babyId").getAsLong() == babyId) list.add(v);
        }
        return ok(list);
    }

    // ---- voices ----

    private JsonObject recording(String method, String a3, Map<String, String> q, JsonObject body) {
        if ("list".equals(a3)) {
            JsonArray list = new JsonArray();
            for (JsonObject v : voices.values()) {
                if (v.get("userid").getAsString().equals(q.get("userid"))) list.add(v);
            }
            return ok(list);
        }
        if ("getUploadAddress".equals(a3)) {
            return ok(obj("fileUrl", newUploadAddress("voice-" + q.get("userid") + "-" + ids.incrementAndGet() + ".aac")));
        }
        if ("callback".equals(a3)) {
            String url = str(body, "fileUrl");
            if (!files.containsKey(url.substring(url.lastIndexOf('/') + 1))) {
                return error(NOT_FOUND, "nothing uploaded at " + url);
            }
            long id = ids.incrementAndGet();
            JsonObject v = new JsonObject();
            v.addProperty("id", id);
            v.addProperty("name", str(body, "name"));
            v.addProperty("fileUrl", url);
            v.addProperty("playDuration", Integer.parseInt(str(body, "playDuration", "0")));
            v.addProperty("createTime", System.currentTimeMillis());
            v.addProperty("userid", str(body, "userid"));
            voices.put(id, v);
            return ok(obj("id", id));
        }
        if ("edit".equals(a3)) {
            JsonObject v = voices.get(Long.parseLong(str(body, "id", "-1")));
            if (v == null) return error(NOT_FOUND, "no such voice");
            v.addProperty("name", str(body, "name"));
            return ok(JsonNull.INSTANCE);
        }
        if ("mode".equals(a3)) {
            if ("POST".equals(method)) {
                playModes.put(str(body, "devUid") + "/" + str(body, "userid"), Integer.parseInt(str(body, "mode", "1")));
                return ok(JsonNull.INSTANCE);
            }
            return ok(obj("mode", playModes.getOrDefault(q.get("devUid") + "/" + q.get("userid"), 1)));
        }
        long id = Long.parseLong(a3);
        if ("DELETE".equals(method)) {
            return voices.remove(id) != null ? ok(JsonNull.INSTANCE) : error(NOT_FOUND, "no such voice");
        }
        JsonObject v = voices.get(id);
        return v == null ? error(NOT_FOUND, "no such voice") : ok(v);
    }

    // ---- uploaded files ----

    private String newUploadAddress(String name) {
        return baseUrl + "/files/baby/" + name;
    }

    /** The voice or picture stored under an upload address, or null. */
    public synchronized byte[] file(String url) {
        return files.get(url.substring(url.lastIndexOf('/') + 1));
    }

    private synchronized Object serveFile(String method, String name, byte[] body) {
        if ("PUT".equals(method) || "POST".equals(method)) {
            files.put(name, body);
            return ok(JsonNull.INSTANCE);
        }
        byte[] f = files.get(name);
        if (f == null) {
            return null;
        }
        String type = name.endsWith(".aac") ? "audio/aac" : name.endsWith(".png") ? "image/png" : "image/jpeg";
        return new CloudStandIn.Raw(type, f);
    }

    // ---- helpers ----

    private static int kindCode(String kind) {
        switch (kind) {
            case EVENT_CRY: return 1;
            case EVENT_ACTIVE: return 2;
            case EVENT_REST: return 3;
            case EVENT_AWAY: return 4;
            case EVENT_CLIMATE: return 5;
            case EVENT_CAPTURE: return 6;
            default: throw new IllegalArgumentException("unknown event " + kind);
        }
    }

    private static long startOfDay(long time) {
        long offset = TimeZone.getDefault().getOffset(time);
        return (time + offset) / DAY * DAY - offset;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", OK);
        o.addProperty("msg", "ok");
        o.add("data", data);
        return o;
    }

    private static JsonObject error(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static String str(JsonObject o, String key) {
        return str(o, key, "");
    }

    private static String str(JsonObject o, String key, String dflt) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? dflt : e.getAsString();
    }
}
