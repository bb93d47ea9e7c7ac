/*
 * Cloud API stand-in: app config (with the user agreement and privacy pages, which it serves
 * itself), agreement events, log upload (an upload URL, then the file PUT to it), stored files,
 * push-channel bindings, push-info records, ads, dictionaries, the mall entries of a region and the log server's
 * info.gif reports; and the H5 store page at "/", which the app's params files name at https://app.shop.example/#/...
 * (the H5 host setting, CUSTOM_H5_URL, puts the stand-in there), also served at "/home/", where the camera settings'
 * Echo Show row opens its route #/echoShow.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class MiscApi {
    private MiscApi() {
    }

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/v5/app/config", MiscApi::appConfig);
        r.put("/v5/agreement/event", MiscApi::agreementEvent);
        r.put("/v5/agreement/event/", MiscApi::agreementEvent);
        r.put("/v3/devices/upload_log", MiscApi::uploadLog);
        r.put("/push/v8/bind", MiscApi::pushBind);
        r.put("/push/v8/time/callback", (c, s) -> {
            c.session(s);
            return Call.ok();
        });
        r.put("/v1/pushinfo/add", MiscApi::pushInfo);
        r.put("/v1/pushinfo/delete", MiscApi::pushInfo);
        r.put("/v5/app/mobile/ads", (c, s) -> Call.ok(CloudState.obj("ads", new JsonArray())));
        // dictionaries: code -> version, and code -> content; the stand-in keeps none
        r.put("/cms/v9/sys/dict/version", (c, s) -> Call.ok(new JsonObject()));
        r.put("/cms/v9/sys/dict/list", (c, s) -> Call.ok(new JsonObject()));
        r.put("/v5/mall", (c, s) -> {
            c.session(s);
            JsonArray list = new JsonArray();
            for (JsonObject m : mallOf(s)) {
                if (m.get("region").getAsString().equalsIgnoreCase(c.opt("region", ""))) {
                    list.add(m);
                }
            }
            return Call.ok(list);
        });
        r.put("/v5/users/ipc/state", (c, s) -> {
            s.deviceOf(c.session(s).userId, c.need("uid")).online = !"0".equals(c.opt("state", "1"));
            return Call.ok();
        });
        r.put("/", MiscApi::store);
        r.put("/home/", MiscApi::store);
        r.put("/info.gif", (c, s) -> {
            JsonObject report = new JsonObject();
            c.params.forEach(p -> report.addProperty(p[0], p[1]));
            s.reports.add(report);
            return new CloudStandIn.Raw("image/gif", new byte[0]);
        });
    }

    private static final Map<CloudState, java.util.List<JsonObject>> malls = new java.util.WeakHashMap<>();

    /** The regional mall entries the vendor lists (CloudStandIn.addMallEntry). */
    static java.util.List<JsonObject> mallOf(CloudState s) {
        return malls.computeIfAbsent(s, k -> new java.util.ArrayList<>());
    }

    static Object appConfig(Call c, CloudState s) {
        String lang = c.opt("language", "en");
        JsonObject agreement = CloudState.obj("userAgreementUrl", s.baseUrl + "/doc/agreement?lang=" + lang,
                "userPrivacyUrl", s.baseUrl + "/doc/privacy?lang=" + lang, "userAgreementVersion", s.agreementVersion);
        return Call.ok(CloudState.obj("location", c.opt("location", ""), "bindSwitch", 0, "disableNonMiNewAccount", 0,
                "disableNonMiBind", 0, "weixinFlag", 0, "userAgreement", agreement, "cloudstorage_intro_video",
                CloudState.obj("cloud_intro_video_en-US", s.baseUrl + "/files/cloud-intro.mp4")));
    }

    static Object agreementEvent(Call c, CloudState s) {
        CloudState.User u = s.users.get(c.session(s).userId);
        if (c.is("GET")) {
            JsonObject last = u.agreementEvents.isEmpty() ? null : u.agreementEvents.get(u.agreementEvents.size() - 1);
            JsonObject o = Call.ok();
            o.addProperty("agreement_version", last == null ? u.agreementVersion : last.get("agreement_version").getAsString());
            o.addProperty("type", last == null ? 0 : last.get("type").getAsInt());
            o.addProperty("event_time", last == null ? u.registerTime : last.get("event_time").getAsLong());
            return o;
        }
        u.agreementEvents.add(CloudState.obj("agreement_version", c.need("agreement_version"),
                "type", Integer.parseInt(c.opt("type", "0")), "event_time", System.currentTimeMillis() / 1000,
                "country", c.opt("country", ""), "app_version", c.opt("app_version", "")));
        u.agreementVersion = c.need("agreement_version");
        return Call.ok();
    }

    static Object uploadLog(Call c, CloudState s) {
        String userId = c.session(s).userId;
        String name = "log-" + userId + "-" + c.opt("file_ext", "log") + "-" + CloudState.secret(4);
        JsonObject o = Call.ok();
        o.addProperty("uploadUrl", s.baseUrl + "/files/" + name);
        return o;
    }

    static Object pushBind(Call c, CloudState s) {
        String userId = c.session(s).userId;
        String mobileId = c.need("mobileId");
        s.pushBindings.removeIf(b -> b.get("mobileId").getAsString().equals(mobileId));
        if (!"delete".equals(c.opt("registerId"))) {
            s.pushBindings.add(CloudState.obj("userid", userId, "mobileId", mobileId, "registerId", c.need("registerId"),
                    "bindChannel", c.opt("bindChannel", ""), "serverRegion", c.opt("serverRegion", "")));
        }
        return Call.ok();
    }

    static Object pushInfo(Call c, CloudState s) {
        if (!c.signedWith("YOUR_PUSH_SIGN_KEY")) {
            throw new Call.Fail(40000, "signature mismatch");
        }
        String device = c.need("device_id");
        s.pushBindings.removeIf(b -> device.equals(b.has("device_id") ? b.get("device_id").getAsString() : null));
        if (c.path.endsWith("/add")) {
            s.pushBindings.add(CloudState.obj("userid", c.need("user_id"), "device_id", device,
                    "push_channel", c.opt("push_channel", ""), "push_id", c.opt("push_id", "")));
        }
        return Call.ok();
    }

    /** /files/{name}: PUT keeps the bytes, GET hands them back. */
    static Object file(Call c, CloudState s, String name) {
        if (c.is("PUT") || c.is("POST")) {
            s.files.put(name, c.body);
            return new CloudStandIn.Raw("text/plain", new byte[0]);
        }
        byte[] data = s.files.get(name);
        if (data == null) {
            throw new Call.Fail(40400, "no such file");
        }
        return new CloudStandIn.Raw(name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", data);
    }

    /** /doc/agreement and /doc/privacy: the pages the app config names. */
    static Object page(String which) {
        String html = "<html><body><h1>" + ("agreement".equals(which) ? "Terms of use" : "Privacy policy")
                + "</h1><p>Served by the cloud API stand-in.</p></body></html>";
        return new CloudStandIn.Raw("text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The H5 store: one page whose route after "#/" (toCloudBuy, toCloudRenew, toCloudActivate, toE911Buy, ...)
     * names the page and whose query the camera (name, uid); on the cloud pages Buy asks the app for Google Play billing
     * under an order code issued for this page (the app's bridge, window._dsbridge, as the DSBridge stand-in's protocol
     * says). */
    static Object store(Call c, CloudState s) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Store</title></head><body>"
                + "<h1 id=\"page\"></h1><p id=\"camera\"></p><button id=\"buy\" onclick=\"buy()\">Buy</button><script>\n"
                + "var route = location.hash.replace(/^#\\//, '').split('?');\n"
                + "var q = new URLSearchParams(route[1] || '');\n"
                + "document.getElementById('page').textContent = route[0];\n"
                + "document.getElementById('camera').textContent = (q.get('name') || '') + ' ' + (q.get('uid') || '');\n"
                + "document.getElementById('buy').hidden = route[0].indexOf('toCloud') != 0;\n"
                + "function buy() {\n"
                + "  var plan = {orderCode: '" + s.newId() + "', productID: 'cloud_month', isSubscriptionPayment: true};\n"
                + "  window._dsbridge.call('startGooglePlayBilling', JSON.stringify({data: JSON.stringify(plan), callback: 'paid'}));\n"
                + "}\n"
                + "function paid(result) { document.getElementById('camera').textContent = result; }\n"
                + "</script></body></html>";
        return new CloudStandIn.Raw("text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
