/*
 * Cloud API stand-in: the cloud-storage and order paths (/vas/v8/cloud/..., /orderpay/v8/...) that
 * the app's Retrofit client signs with the session token (HmacSignInterceptor: parameters in key
 * order). It keeps, per stand-in, the cloud recordings each camera uploaded (device side:
 * CloudStandIn.uploadCloudVideo) and the cloud services each camera holds: a camera's one free
 * service may be activated once (/orderpay/v8/device/active); nothing else is had unless a purchase
 * is made, so a camera starts with no service and a charge code is unknown (60044).
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class CloudStorageApi {
    private CloudStorageApi() {
    }

    static final class Video {
        String uid;
        long start;
        long end;
    }

    /** A cloud service a camera holds (times in ms). */
    static final class Service {
        String code;
        String uid;
        String userId;
        long start;
        long end;
        int payType;
    }

    /** The free service a camera may activate once: 7 days of event recording. */
    static final int FREE_DAYS = 7;

    private static final Map<CloudState, List<Video>> videos = new WeakHashMap<>();
    private static final Map<CloudState, List<Service>> services = new WeakHashMap<>();

    static List<Service> servicesOf(CloudState s) {
        return services.computeIfAbsent(s, k -> new ArrayList<>());
    }

    private static Service serviceOf(CloudState s, String uid) {
        for (Service x : servicesOf(s)) {
            if (x.uid.equals(uid)) {
                return x;
            }
        }
        return null;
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
                    uids.add(x.uid);
                    list.add(CloudState.obj("businessOrderCode", x.code, "orderCode", x.code, "businessType", 0,
                            "productName", "free", "serviceCycle", FREE_DAYS, "deviceMaxCnt", 1, "payType", x.payType,
                            "payStatus", 1, "startTime", x.start, "endTime", x.end, "createTime", x.start,
                            "serviceStatus", System.currentTimeMillis() < x.end ? 20 : 30, "uidList", uids,
                            "memo", "", "appPlatform", c.opt("appPlatform", "")));
                }
            }
            return Call.ok(list);
        });
        r.put("/vas/v8/cloud/videos", CloudStorageApi::videos);
        r.put("/vas/v8/cloud/deviceList", (c, s) -> {
            String userId = session(c, s);
            JsonArray list = new JsonArray();
            for (CloudState.Device d : s.devices.values()) {
                if (d.ownerId.equals(userId)) {
                    list.add(CloudState.obj("eiNumber", "", "deviceCloudStatus", cloudStatus(s, d.uid)));
                }
            }
            return Call.ok(list);
        });
        r.put("/orderpay/v8/judge/equipment/active", (c, s) -> {
            String uid = s.deviceOf(session(c, s), c.need("uid")).uid;
            return Call.ok(CloudState.obj("isActive", serviceOf(s, uid) == null ? 1 : 0, "serviceCycle", FREE_DAYS,
                    "serviceLoop", FREE_DAYS, "serviceMax", 1, "serviceType", 1, "expiredTime", 0, "description", "",
                    "uid", uid));
        });
        r.put("/orderpay/v8/device/active", (c, s) -> {
            String userId = session(c, s);
            String uid = s.ownedBy(userId, c.need("uid")).uid;
            if (serviceOf(s, uid) != null) {
                throw new Call.Fail(60010, "free service already activated for this camera");
            }
            Service x = new Service();
            x.code = s.newId();
            x.uid = uid;
            x.userId = userId;
            x.start = System.currentTimeMillis();
            x.end = x.start + FREE_DAYS * 86400000L;
            x.payType = 60;
            servicesOf(s).add(x);
            return Call.ok(new com.google.gson.JsonPrimitive(x.code));
        });
        r.put("/orderpay/v8/card/auto/sku", (c, s) -> {
            session(c, s);
            c.need("chargeCardPwd");
            throw new Call.Fail(60044, "no such charge card");
        });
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
        boolean running = System.currentTimeMillis() < x.end;
        return CloudState.obj("devUid", uid, "businessOrderCode", x.code, "orderCode", x.code, "desc", "",
                "productName", "free", "serviceStatus", running ? 20 : 30, "payStatus", 1002, "payType", x.payType,
                "startTime", x.start, "endTime", x.end, "cssFlag", running ? 1 : 0, "cssMode", 0, "state", 1,
                "videoFlag", 1, "subtype", FREE_DAYS, "deviceWorkMode", 0, "maxVideoActiveDays", 30);
    }

    /** GET: the recordings of a camera between start_time and end_time; DELETE: removes them. */
    static Object videos(Call c, CloudState s) {
        String uid = s.deviceOf(session(c, s), c.need("uid")).uid;
        long from = c.optLong("start_time", 0);
        long to = c.optLong("end_time", Long.MAX_VALUE);
        if (c.is("DELETE")) {
            videosOf(s).removeIf(v -> v.uid.equals(uid) && v.start < to && v.end > from);
            return Call.ok();
        }
        JsonObject map = new JsonObject();
        for (Video v : videosOf(s)) {
            if (v.uid.equals(uid) && v.start < to && v.end > from) {
                map.addProperty(String.valueOf(v.start), String.valueOf(v.end));
            }
        }
        return Call.ok(map);
    }
}
