/*
 * Cloud API stand-in: the cloud-storage and order paths (/vas/v8/cloud/..., /orderpay/v8/...) that
 * the app's Retrofit client signs with the session token (HmacSignInterceptor: parameters in key
 * order). It keeps, per stand-in, the cloud recordings each camera uploaded (device side:
 * CloudStandIn.uploadCloudVideo: kept only while the camera's plan runs) and the cloud services each
 * camera holds: a camera's one free service may be activated once (/orderpay/v8/device/active), within
 * FREE_OFFER_DAYS of its binding; nothing
 * else is had unless a purchase is made, so a camera starts with no service. A charge code is unknown (60044)
 * until a test's own call issues it (CloudStandIn.issueChargeCode: code, days); it is then redeemed once, for the
 * camera the app names, as a plan of that many days. A plan covers the cameras /vas/v8/cloud/setBind sets (at most
 * its deviceMaxCnt), at first the one it was bought for; an ended plan may be deleted
 * (/vas/v8/cloud/deleteOrderByBusinessOrderCode). A camera's upload switch (/vas/v8/cloud/css_flag) is on while
 * its plan runs until the app sets it. Recordings are served as HLS: /vas/v8/cloud/videos hands out playlist addresses
 * (/cloud/hls), each recording cut into segments of SEGMENT_MS (/cloud/segment: the recording's bytes in order, its
 * start time in the name as 2026Y12M15D08H00M00S, GMT) encrypted AES-128-CBC per HLS under the camera's key (/cloud/key),
 * the segment's IV in its #EXT-X-KEY line. Times in the API are seconds; recordings keep ms.
 * /vas/v8/cloud/images hands out fresh addresses of the pictures of a camera's alerts (CloudState.alerts), which
 * /cloud/image serves encrypted under the key handed out with them.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CloudStorageApi {
    private CloudStorageApi() {
    }

    static final class Video {
        String uid;
        long start;
        long end;
        byte[] media;
    }

    /** A cloud service a camera holds (times in ms). */
    static final class Service {
        String code;
        /** The camera the plan was bought or activated for. */
        String uid;
        /** The cameras it covers now. */
        final List<String> uids = new ArrayList<>();
        String userId;
        long start;
        long end;
        int payType;
        String productName;
        int days;

        /** The days of recordings it keeps (the app's subtype): the free service's FREE_DAYS, else its days. */
        int loop() {
            return payType == 60 ? FREE_DAYS : days;
        }
    }

    /** The free service a camera may activate once: FREE_MONTHS of cloud storage keeping 7 days of event recording. */
    static final int FREE_DAYS = 7;
    static final int FREE_MONTHS = 1;
    /** The days after binding within which a camera's free service may be activated. */
    static final int FREE_OFFER_DAYS = 90;
    /** The cameras one plan may cover. */
    static final int DEVICE_MAX = 1;
    /** The length of the HLS segments a recording is served in (its last one shorter). */
    static final long SEGMENT_MS = 6000;

    private static final Map<CloudState, List<Video>> videos = new WeakHashMap<>();
    private static final Map<CloudState, List<Service>> services = new WeakHashMap<>();
    private static final Map<CloudState, Map<String, byte[]>> keys = new WeakHashMap<>();
    /** The upload switch the app set for a camera: {state, mode} as /vas/v8/cloud/css_flag sends them. */
    private static final Map<CloudState, Map<String, int[]>> uploads = new WeakHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    static List<Service> servicesOf(CloudState s) {
        return services.computeIfAbsent(s, k -> new ArrayList<>());
    }

    /** The camera's service that ends last (a running one if any), or null. */
    private static Service serviceOf(CloudState s, String uid) {
        Service last = null;
        for (Service x : servicesOf(s)) {
            if (x.uids.contains(uid) && (last == null || x.end > last.end)) {
                last = x;
            }
        }
        return last;
    }

    private static boolean running(Service x) {
        return x != null && System.currentTimeMillis() < x.end;
    }

    private static Service freeOf(CloudState s, String uid) {
        return servicesOf(s).stream().filter(x -> x.uid.equals(uid) && x.payType == 60).findFirst().orElse(null);
    }

    /** The last moment (ms) the camera's free service may be activated: FREE_OFFER_DAYS after its binding. */
    private static long freeDeadline(CloudState s, String uid) {
        return s.devices.get(uid).boundTime * 1000 + FREE_OFFER_DAYS * 86400000L;
    }

    /** The camera's free-service offer (serviceCycle in months): to be activated (isActive 1) until its free plan has
     * been taken or its deadline (expiredTime) has passed. */
    private static JsonObject freeOffer(CloudState s, String uid) {
        long deadline = freeDeadline(s, uid);
        boolean open = freeOf(s, uid) == null && System.currentTimeMillis() < deadline;
        return CloudState.obj("isActive", open ? 1 : 0, "serviceCycle", FREE_MONTHS,
                "serviceLoop", FREE_DAYS, "serviceMax", 1, "serviceType", 1, "expiredTime", deadline, "description", "",
                "uid", uid);
    }

    /** A plan starts for a camera (an acknowledged purchase, or the free one): it runs for days from now. */
    static Service startPlan(CloudState s, String userId, String uid, String code, int days, int payType) {
        Service x = new Service();
        x.code = code;
        x.uid = uid;
        x.uids.add(uid);
        x.userId = userId;
        x.start = System.currentTimeMillis();
        x.end = x.start + days * 86400000L;
        x.payType = payType;
        x.productName = days + "-day cloud plan";
        x.days = days;
        servicesOf(s).add(x);
        return x;
    }

    /** The camera's side: a recording is kept only while the camera's plan runs. */
    static boolean upload(CloudState s, String uid, long start, long end, byte[] media) {
        if (!running(serviceOf(s, uid))) {
            return false;
        }
        Video v = new Video();
        v.uid = uid;
        v.start = start;
        v.end = end;
        v.media = media.clone();
        videosOf(s).add(v);
        videosOf(s).sort((a, b) -> Long.compare(a.start, b.start));
        return true;
    }

    private static byte[] keyOf(CloudState s, String uid) {
        return keys.computeIfAbsent(s, k -> new java.util.HashMap<>()).computeIfAbsent(uid, k -> {
            byte[] key = new byte[16];
            random.nextBytes(key);
            return key;
        });
    }

    static List<Video> videosOf(CloudState s) {
        return videos.computeIfAbsent(s, k -> new ArrayList<>());
    }

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/vas/v8/cloud/status", CloudStorageApi::status);
        r.put("/vas/v8/cloud/service", (c, s) -> {
            String userId = session(c, s);
            JsonArray list = new JsonArray();
            for (Service x : servicesOf(s)) {
                if (x.userId.equals(userId)) {
                    JsonArray uids = new JsonArray();
                    x.uids.forEach(uids::add);
                    list.add(CloudState.obj("businessOrderCode", x.code, "orderCode", x.code, "businessType", 0,
                            "productName", x.productName, "serviceCycle", x.days, "deviceMaxCnt", DEVICE_MAX, "payType", x.payType,
                            "payStatus", 1, "startTime", x.start, "endTime", x.end, "createTime", x.start, "subtype", x.loop(),
                            "serviceStatus", running(x) ? 20 : 30, "uidList", uids,
                            "memo", "", "appPlatform", c.opt("appPlatform", "")));
                }
            }
            return Call.ok(list);
        });
        r.put("/vas/v8/cloud/videos", CloudStorageApi::videos);
        r.put("/vas/v8/cloud/videos/quickview", CloudStorageApi::quickView);
        r.put("/vas/v8/cloud/images", CloudStorageApi::images);
        r.put("/cloud/image", CloudStorageApi::image);
        r.put("/cloud/hls", CloudStorageApi::playlist);
        r.put("/cloud/segment", CloudStorageApi::segment);
        r.put("/cloud/key", (c, s) -> new CloudStandIn.Raw("application/octet-stream", keyOf(s, c.need("uid"))));
        r.put("/vas/v8/cloud/deviceList", (c, s) -> {
            String userId = session(c, s);
            JsonArray list = new JsonArray();
            for (CloudState.Device d : s.devices.values()) {
                if (d.ownerId.equals(userId)) {
                    list.add(CloudState.obj("eiNumber", d.uid, "deviceCloudStatus", cloudStatus(s, d.uid)));
                }
            }
            return Call.ok(list);
        });
        r.put("/orderpay/v8/judge/equipment/active", (c, s) -> Call.ok(freeOffer(s, s.deviceOf(session(c, s), c.need("uid")).uid)));
        r.put("/orderpay/v8/judge/equipment/active/uids", (c, s) -> {
            String userId = session(c, s);
            JsonArray list = new JsonArray();
            for (String uid : c.need("uid").split(",")) {
                list.add(freeOffer(s, s.deviceOf(userId, uid).uid));
            }
            return Call.ok(list);
        });
        r.put("/orderpay/v8/device/active", (c, s) -> {
            String userId = session(c, s);
            String uid = s.ownedBy(userId, c.need("uid")).uid;
            if (freeOf(s, uid) != null) {
                throw new Call.Fail(60010, "free service already activated for this camera");
            }
            if (System.currentTimeMillis() >= freeDeadline(s, uid)) {
                throw new Call.Fail(60011, "the free service offer has ended for this camera");
            }
            Service x = startPlan(s, userId, uid, s.newId(), FREE_MONTHS * 30, 60);
            x.productName = "free";
            return Call.ok(new com.google.gson.JsonPrimitive(x.code));
        });
        r.put("/vas/v8/cloud/setBind", CloudStorageApi::setBind);
        r.put("/vas/v8/cloud/deleteOrderByBusinessOrderCode", CloudStorageApi::deleteOrder);
        r.put("/vas/v8/cloud/css_flag", (c, s) -> {
            String uid = s.ownedBy(session(c, s), c.need("uid")).uid;
            if (!running(serviceOf(s, uid))) {
                throw new Call.Fail(60303, "no cloud service for this camera");
            }
            uploadsOf(s).put(uid,
                    new int[] {Integer.parseInt(c.need("state")), Integer.parseInt(c.opt("mode", "0"))});
            return Call.ok();
        });
        r.put("/orderpay/v8/card/auto/sku", (c, s) -> {
            session(c, s);
            return Call.ok(cardInfo(card(s, c.need("chargeCardPwd"))));
        });
        r.put("/orderpay/v8/card/active/relation/auto", CloudStorageApi::redeem);
    }

    /** A charge code issued by the vendor (a test's own call): the plan of days it holds, whether it was used. */
    static final class ChargeCard {
        String code;
        int days;
        long issued;
        boolean used;
    }

    private static final Map<CloudState, Map<String, ChargeCard>> cards = new WeakHashMap<>();

    private static Map<String, int[]> uploadsOf(CloudState s) {
        return uploads.computeIfAbsent(s, k -> new java.util.HashMap<>());
    }

    static Map<String, ChargeCard> cardsOf(CloudState s) {
        return cards.computeIfAbsent(s, k -> new java.util.HashMap<>());
    }

    private static ChargeCard card(CloudState s, String code) {
        ChargeCard card = cardsOf(s).get(code);
        if (card == null) {
            throw new Call.Fail(60044, "no such charge card");
        }
        return card;
    }

    /** A card as ChargeCardInfo reads it: status 0 usable, 3 used up (then used 1); skuId its plan of days. */
    private static JsonObject cardInfo(ChargeCard card) {
        JsonObject sku = CloudState.obj("id", card.days, "serviceCycle", card.days, "serviceDay", card.days,
                "serviceLoop", FREE_DAYS, "serviceMax", 1, "serviceType", 1, "expiredTime", -1, "price", 0, "discount", 0,
                "discountRete", 0, "subscribeType", 0);
        JsonObject o = CloudState.obj("pw", card.code, "activeTime", card.issued, "expiredTime", 0, "serviceCycle",
                card.days, "serviceDay", card.days, "serviceLoop", FREE_DAYS, "serviceMax", 1, "serviceType", 1,
                "skuId", card.days, "status", card.used ? 3 : 0, "used", card.used ? 1 : 0);
        o.add("autoSkuData", sku);
        return o;
    }

    /** Redeems a charge code once, for the camera uid: its plan starts (a one-time plan, payType 80). */
    static Object redeem(Call c, CloudState s) {
        String userId = session(c, s);
        ChargeCard card = card(s, c.need("chargeCardPwd"));
        if (card.used) {
            throw new Call.Fail(60406, "charge card already used");
        }
        String uid = s.ownedBy(userId, c.need("uid")).uid;
        card.used = true;
        Service x = startPlan(s, userId, uid, s.newId(), card.days, 80);
        return Call.ok(CloudState.obj("name", x.productName, "orderCode", x.code, "planId", String.valueOf(card.days)));
    }

    /** The cameras a plan covers: state 1 sets them to devUid (comma-separated, at most deviceMaxCnt), 2 takes
     * those in devUid off it. */
    static Object setBind(Call c, CloudState s) {
        String userId = session(c, s);
        String code = c.need("businessOrderCode");
        Service x = servicesOf(s).stream().filter(v -> v.code.equals(code) && v.userId.equals(userId)).findFirst()
                .orElseThrow(() -> new Call.Fail(60301, "no such order"));
        List<String> uids = new ArrayList<>();
        for (String uid : c.opt("devUid", "").split(",")) {
            if (!uid.isEmpty()) {
                uids.add(s.ownedBy(userId, uid).uid);
            }
        }
        if ("2".equals(c.opt("state"))) {
            x.uids.removeAll(uids);
        } else if (uids.size() > DEVICE_MAX) {
            throw new Call.Fail(60302, "more cameras than the plan covers");
        } else {
            x.uids.clear();
            x.uids.addAll(uids);
        }
        return Call.ok();
    }

    /** Removes one of the user's plans (businessOrderCode) from the user's list; a plan still running is refused. */
    static Object deleteOrder(Call c, CloudState s) {
        String userId = session(c, s);
        String code = c.need("businessOrderCode");
        Service x = servicesOf(s).stream().filter(v -> v.code.equals(code) && v.userId.equals(userId)).findFirst()
                .orElseThrow(() -> new Call.Fail(60301, "no such order"));
        if (running(x)) {
            throw new Call.Fail(60304, "the plan is still running");
        }
        servicesOf(s).remove(x);
        return Call.ok();
    }

    /** The user of a call signed with "token" (the Retrofit client's key) or "token&token_secret". */
    static String session(Call c, CloudState s) {
        for (CloudState.Session x : s.sessions()) {
            if (c.signedWith(x.token)) {
                return x.userId;
            }
        }
        return c.session(s).userId;
    }

    static Object status(Call c, CloudState s) {
        String uid = s.deviceOf(session(c, s), c.need("uid")).uid;
        return Call.ok(cloudStatus(s, uid));
    }

    /** A camera's cloud state: with no service, no order, times 0 and upload off. */
    private static JsonObject cloudStatus(CloudState s, String uid) {
        Service x = serviceOf(s, uid);
        if (x == null) {
            return CloudState.obj("devUid", uid, "businessOrderCode", "", "orderCode", "", "desc", "",
                    "productName", "", "serviceStatus", 0, "payStatus", 0, "startTime", 0, "endTime", 0, "cssFlag", 0,
                    "cssMode", 1, "state", 0, "videoFlag", 0, "maxVideoActiveDays", 30);
        }
        boolean running = running(x);
        int[] upload = uploadsOf(s).getOrDefault(uid, new int[] {1, 0});
        return CloudState.obj("devUid", uid, "businessOrderCode", x.code, "orderCode", x.code, "desc", "",
                "productName", x.productName, "serviceStatus", running ? 20 : 30, "payStatus", 1002, "payType", x.payType,
                "startTime", x.start, "endTime", x.end, "cssFlag", running ? upload[0] : 0, "cssMode", upload[1], "state", 1,
                "videoFlag", 1, "subtype", x.loop(), "deviceWorkMode", 0, "maxVideoActiveDays", 30);
    }

    /** The recordings of a camera that overlap [from, to) seconds. */
    private static List<Video> between(CloudState s, String uid, long from, long to) {
        List<Video> list = new ArrayList<>();
        for (Video v : videosOf(s)) {
            if (v.uid.equals(uid) && v.start < to * 1000 && v.end > from * 1000) {
                list.add(v);
            }
        }
        return list;
    }

    /** GET: the playlist addresses of a camera's recordings between start_time and end_time (seconds) at
     * 1x, 4x and 16x (a period without recordings has playlists that list none); DELETE: removes those recordings. */
    static Object videos(Call c, CloudState s) {
        String uid = s.deviceOf(session(c, s), c.need("uid")).uid;
        long from = c.optLong("start_time", 0);
        long to = c.optLong("end_time", Long.MAX_VALUE / 1000);
        if (c.is("DELETE")) {
            videosOf(s).removeAll(between(s, uid, from, to));
            return Call.ok();
        }
        String list = s.baseUrl + "/cloud/hls?uid=" + uid + "&start_time=" + from + "&end_time=" + to + "&speed=";
        return Call.ok(CloudState.obj("viewUrl", list + 1, "viewUrlX4", list + 4, "viewUrlX16", list + 16));
    }

    /** The days between start_time and end_time (seconds, days counted from start_time) that hold recordings. */
    static Object quickView(Call c, CloudState s) {
        String uid = s.deviceOf(session(c, s), c.need("uid")).uid;
        long from = c.optLong("start_time", 0);
        java.util.TreeMap<Long, JsonObject> days = new java.util.TreeMap<>();
        for (Video v : between(s, uid, from, c.optLong("end_time", Long.MAX_VALUE / 1000))) {
            long ts = from + Math.floorDiv(v.start / 1000 - from, 86400L) * 86400L;
            JsonObject d = days.computeIfAbsent(ts, k -> CloudState.obj("ts", k, "start", v.start / 1000, "cnt", 0,
                    "duration", 0));
            d.addProperty("cnt", d.get("cnt").getAsInt() + 1);
            d.addProperty("end", v.end / 1000);
            d.addProperty("duration", d.get("duration").getAsDouble() + (v.end - v.start) / 1000.0);
        }
        JsonArray list = new JsonArray();
        days.values().forEach(list::add);
        return Call.ok(list);
    }

    /** The pictures of a paid camera's alerts between start_time and end_time (seconds): each
     * address (/cloud/image) carries its time mark (as segment names, GMT) and an Expires time (seconds: expire, else a
     * day on); password: the camera's key. */
    static Object images(Call c, CloudState s) {
        String uid = s.deviceOf(session(c, s), c.need("uid")).uid;
        long from = c.optLong("start_time", 0);
        long to = c.optLong("end_time", Long.MAX_VALUE / 1000);
        long expires = c.optLong("expire", 0) > 0 ? c.optLong("expire", 0) : System.currentTimeMillis() / 1000 + 86400;
        String password = HexFormat.of().formatHex(keyOf(s, uid));
        JsonArray list = new JsonArray();
        if (running(serviceOf(s, uid))) {
            for (CloudState.Alert a : s.alerts) {
                if (a.uid.equals(uid) && !a.deleted && !a.picUrls.isEmpty() && a.time >= from && a.time < to) {
                    String url = s.baseUrl + "/cloud/image?uid=" + uid + "&alert=" + a.id + "&name="
                            + segmentName(a.time * 1000) + ".jpg&Expires=" + expires;
                    list.add(CloudState.obj("type", a.type, "url", url, "password", password));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("images", list);
        o.addProperty("iv", "");
        o.addProperty("method", "AES-128");
        return Call.ok(o);
    }

    /** An alert's picture that the camera uploaded (to /files/), packed as the app reads it under the first 16
     * characters of the password /vas/v8/cloud/images hands out with it. */
    static Object image(Call c, CloudState s) {
        String uid = c.need("uid");
        String files = s.baseUrl + "/files/";
        for (CloudState.Alert a : s.alerts) {
            if (!a.uid.equals(uid) || !a.id.equals(c.need("alert")) || !a.picUrls.startsWith(files)) {
                continue;
            }
            byte[] picture = s.files.get(a.picUrls.substring(files.length()));
            if (picture != null) {
                return new CloudStandIn.Raw("application/octet-stream",
                        CloudStandIn.pack(picture, HexFormat.of().formatHex(keyOf(s, uid)).substring(0, 16)));
            }
        }
        return null;
    }

    /** The HLS playlist of a camera's recordings in a period: encrypted segments of SEGMENT_MS, played speed times
     * faster (so each lasts its length / speed), a discontinuity where recordings don't join. */
    static Object playlist(Call c, CloudState s) {
        String uid = c.need("uid");
        long speed = Math.max(1, c.optLong("speed", 1));
        List<Video> list = between(s, uid, c.optLong("start_time", 0), c.optLong("end_time", Long.MAX_VALUE / 1000));
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-MEDIA-SEQUENCE:0\n");
        long longest = 1;
        for (Video v : list) {
            longest = Math.max(longest, Math.min(v.end - v.start, SEGMENT_MS) / 1000 / speed + 1);
        }
        m3u8.append("#EXT-X-TARGETDURATION:").append(longest).append('\n');
        long lastEnd = -1;
        for (Video v : list) {
            if (lastEnd >= 0 && v.start - lastEnd > 1000) {
                m3u8.append("#EXT-X-DISCONTINUITY\n");
            }
            lastEnd = v.end;
            for (long t = v.start; t < v.end; t += SEGMENT_MS) {
                m3u8.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(s.baseUrl).append("/cloud/key?uid=").append(uid)
                        .append("\",IV=0x").append(String.format("%032x", t)).append('\n')
                        .append(String.format(java.util.Locale.US, "#EXTINF:%.3f,%n",
                                (Math.min(v.end, t + SEGMENT_MS) - t) / 1000.0 / speed))
                        .append(s.baseUrl).append("/cloud/segment?uid=").append(uid).append("&start=").append(t)
                        .append("&name=").append(segmentName(t)).append(".ts\n");
            }
        }
        m3u8.append("#EXT-X-ENDLIST\n");
        return new CloudStandIn.Raw("application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A recording's name by its start (ms, GMT); the pictures of alerts are named the same way. */
    private static String segmentName(long ms) {
        SimpleDateFormat name = new SimpleDateFormat("yyyy'Y'MM'M'dd'D'HH'H'mm'M'ss'S'");
        name.setTimeZone(TimeZone.getTimeZone("GMT"));
        return name.format(new java.util.Date(ms));
    }

    /** The segment of a recording that starts at start: its share of the recording's bytes, AES-128-CBC (PKCS#7) under
     * the camera's key with its start time as the IV. */
    static Object segment(Call c, CloudState s) {
        String uid = c.need("uid");
        long start = c.optLong("start", -1);
        for (Video v : videosOf(s)) {
            if (v.uid.equals(uid) && v.start <= start && start < v.end) {
                try {
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyOf(s, uid), "AES"),
                            new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, start).array()));
                    int from = (int) (v.media.length * (start - v.start) / (v.end - v.start));
                    int to = (int) (v.media.length * (Math.min(v.end, start + SEGMENT_MS) - v.start) / (v.end - v.start));
                    return new CloudStandIn.Raw("video/mp2t", aes.doFinal(v.media, from, to - from));
                } catch (java.security.GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
