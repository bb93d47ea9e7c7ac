/*
 * Cloud API stand-in: a small working replacement for the camera vendor's cloud HTTP API, which
 * can't be had. One plain HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 at a free
 * port; it keeps everything in memory (CloudState) and answers each path from what it is sent, in
 * the JSON shapes the app's parsers read ({"code":20000,"data":...}, or the error code in "code").
 * Calls the app signs with the session's token are checked (see Call.session). The app reaches it
 * through RequestLineRelay, which lets through request lines the JDK server alone would refuse.
 *
 * Run alone:  java -cp <classes and gson> standin.cloud.CloudStandIn [port]
 * From a test or the start command: CloudStandIn.start(), then url() as the app's server address.
 * The device side (a camera that pairs, raises alerts) and the user's mailbox/phone are reached
 * through the methods at the end of this class.
 */
package standin.cloud;

import com.google.gson.JsonObject;
import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class CloudStandIn {
    interface Route {
        Object handle(Call c, CloudState s);
    }

    /** A non-JSON answer (pictures, pages, files). */
    static final class Raw {
        final String contentType;
        final byte[] bytes;

        Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final Map<String, Route> routes = new HashMap<>();

    /** The calls (method and path) whose data the app reads as a string (Retrofit's Response<String>): an answer of
     * theirs that has no data, a refusal too, carries its msg as data, since the app's client otherwise moves the
     * other fields into an object data that a string can't be read from. */
    private static final java.util.Set<String> textData = java.util.Set.of("PUT /vas/v8/cloud/setBind",
            "GET /vas/v8/cloud/deleteOrderByBusinessOrderCode", "PUT /vas/v8/cloud/css_flag", "DELETE /vas/v8/cloud/videos", "GET /cms/v8/banner/statistics",
            "POST /orderpay/v8/device/active", "POST /vas/v8/e911/noonlight/alarms", "POST /users/address/update",
            "POST /users/address/delete", "POST /users/address/devices");

    static {
        AccountApi.register(routes);
        DeviceApi.register(routes);
        ShareApi.register(routes);
        AlertApi.register(routes);
        MiscApi.register(routes);
        SettingsApi.register(routes);
        FaceApi.register(routes);
        HomeApi.register(routes);
        CloudStorageApi.register(routes);
        GooglePlayApi.register(routes);
        E911Api.register(routes);
        FacebookGraphApi.register(routes);
        VoiceApi.register(routes);
    }

    private final CloudState state = new CloudState();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cloud-stand-in");
        t.setDaemon(true);
        return t;
    });

    private final RequestLineRelay front;

    private CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        front = new RequestLineRelay(port, server.getAddress().getPort(), executor);
        state.baseUrl = "http://127.0.0.1:" + front.port();
    }

    /** Starts a stand-in with empty state on 127.0.0.1 at a free port. */
    public static CloudStandIn start() {
        return start(0);
    }

    public static CloudStandIn start(int port) {
        try {
            CloudStandIn standIn = new CloudStandIn(port);
            standIn.server.start();
            return standIn;
        } catch (IOException e) {
            throw new IllegalStateException("the cloud stand-in could not listen on 127.0.0.1", e);
        }
    }

    public static void main(String[] args) {
        CloudStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("cloud API stand-in listening at " + standIn.url());
    }

    /** The address to give the app as its server, e.g. http://127.0.0.1:41234 (no trailing slash). */
    public String url() {
        return state.baseUrl;
    }

    /** The baby service's side (purchases, the cameras' baby events), for tests and the stand-ins. */
    public BabyServiceHandler baby() {
        return BabyServiceHandler.of(state);
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            Call call = new Call(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
            synchronized (state) {
                answer = dispatch(call);
            }
            if (answer == null) {
                status = 404;
                answer = Call.fail(40400, "no such path: " + path);
            }
        } catch (Call.Fail f) {
            answer = Call.fail(f.code, f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = Call.fail(50000, String.valueOf(e));
        }
        if (answer instanceof JsonObject && !((JsonObject) answer).has("data")
                && textData.contains(ex.getRequestMethod() + " " + path)) {
            ((JsonObject) answer).add("data", ((JsonObject) answer).get("msg"));
        }
        byte[] bytes;
        String type;
        if (answer instanceof Raw) {
            bytes = ((Raw) answer).bytes;
            type = ((Raw) answer).contentType;
        } else {
            bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json;charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(Call call) {
        String path = call.path;
        Route route = routes.get(path);
        if (route != null) {
            return route.handle(call, state);
        }
        if (path.startsWith("/bs/") || path.startsWith("/files/baby/")) {
            return BabyServiceHandler.of(state).handle(call, state);
        }
        String[] parts = path.split("/");
        if (path.startsWith("/files/") && parts.length == 3) {
            return MiscApi.file(call, state, parts[2]);
        }
        if (path.startsWith("/doc/") && parts.length == 3) {
            return MiscApi.page(parts[2]);
        }
        if (path.matches("/v5/devices/[^/]+/state")) {
            return DeviceApi.byPath(call, state, parts[3], "state");
        }
        if (path.startsWith("/firmware/") && parts.length == 3) {
            return SettingsApi.firmwareFile(parts[2]);
        }
        if (path.startsWith("/vas/hourglass/video/") && parts.length == 5) {
            return SettingsApi.timelapseVideo(state, parts[4]);
        }
        if (path.startsWith("/v5/cloud/memomotion/") && parts.length == 5) {
            return SettingsApi.deleteMemoMotions(call, state, parts[4]);
        }
        if (path.matches("/devices/[^/]+/onvif/state")) {
            return DeviceApi.byPath(call, state, parts[2], "onvif");
        }
        return null;
    }

    // ---- the device side and the user's mailbox, for tests, the start command and the camera stand-in ----

    /** A camera that was handed bindKey (by QR code or sound) binds itself to that key's account. */
    public boolean bindDevice(String bindKey, String uid, String did, String model, String viewPassword) {
        synchronized (state) {
            return DeviceApi.bind(state, bindKey, uid, did, model, viewPassword);
        }
    }

    /** A Facebook user signing in through the Facebook SDK: the access token that the Graph stand-in knows them by. */
    public String facebookSignIn(String id, String name, String email) {
        synchronized (state) {
            return FacebookGraphApi.signIn(state, id, name, email);
        }
    }

    /** The WeChat QR ticket the cloud handed the account userId for the camera uid's alerts, or null. */
    public String weixinTicket(String userId, String uid) {
        synchronized (state) {
            return SettingsApi.weixinTicket(state, userId, uid);
        }
    }

    /** The camera uid's recording time-lapse job ends at end (epoch seconds) instead, as when its time passes. */
    public void moveTimelapseEnd(String uid, long end) {
        synchronized (state) {
            SettingsApi.moveTimelapseEnd(state, uid, end);
        }
    }

    /** A Play purchase (its purchase token) that Google would confirm to the vendor; set only by a test's own call. */
    public void googlePlayPurchase(String purchaseToken) {
        synchronized (state) {
            GooglePlayApi.of(state).unacknowledged.add(purchaseToken);
        }
    }

    /** As above, for a plan of days for the camera uid (the order the store page made): the plan starts
     * when the app acknowledges the purchase. */
    public void googlePlayPurchase(String purchaseToken, String uid, int days) {
        synchronized (state) {
            GooglePlayApi.of(state).unacknowledged.add(purchaseToken);
            GooglePlayApi.of(state).plans.put(purchaseToken, new Object[] {uid, days});
        }
    }

    /** The vendor issues a charge code (a prepaid card) holding a plan of days; set only by a test's own call. */
    public void issueChargeCode(String code, int days) {
        synchronized (state) {
            CloudStorageApi.ChargeCard card = new CloudStorageApi.ChargeCard();
            card.code = code;
            card.days = days;
            card.issued = System.currentTimeMillis();
            CloudStorageApi.cardsOf(state).put(code, card);
        }
    }

    /** True once the app acknowledged the purchase token through the vendor. */
    public boolean googlePlayAcknowledged(String purchaseToken) {
        synchronized (state) {
            return GooglePlayApi.of(state).acknowledged.contains(purchaseToken);
        }
    }

    /** The user buys the E911 service for days (set only by a test's own call). */
    public void e911Purchase(String userId, int days) {
        synchronized (state) {
            E911Api.Service x = E911Api.serviceOf(state, userId);
            x.state = 20;
            x.start = System.currentTimeMillis();
            x.end = x.start + days * 86400000L;
        }
    }

    /** The emergency alarms sent to Noonlight so far (uid, addressId, the address, phone, time). */
    public java.util.List<com.google.gson.JsonObject> e911Alarms() {
        synchronized (state) {
            return new java.util.ArrayList<>(E911Api.of(state).alarms);
        }
    }

    /** The first line of the emergency address the camera is assigned to, or null. */
    public String e911AddressOf(String uid) {
        synchronized (state) {
            for (E911Api.Address a : E911Api.of(state).addresses) {
                if (a.uids.contains(uid)) {
                    return a.line1;
                }
            }
            return null;
        }
    }

    /** The places service knows a place (what the places lookups find); its place id. */
    public String addPlace(String name, String line1, String city, String usState, String zip, double lat, double lng) {
        synchronized (state) {
            E911Api.Place p = new E911Api.Place();
            p.id = "place-" + state.newId();
            p.name = name;
            p.line1 = line1;
            p.city = city;
            p.state = usState;
            p.zip = zip;
            p.lat = lat;
            p.lng = lng;
            E911Api.of(state).places.add(p);
            return p.id;
        }
    }

    /** The analytics reports (info.gif) received so far, each as its query parameters. */
    public java.util.List<com.google.gson.JsonObject> reports() {
        synchronized (state) {
            return new java.util.ArrayList<>(state.reports);
        }
    }

    /** A bound camera reports an alert (type/sub_type as the app reads them); its time (seconds). */
    public long raiseAlert(String uid, int type, int subType, String picUrl, String videoUrl) {
        synchronized (state) {
            if (!state.devices.containsKey(uid)) {
                throw new IllegalArgumentException("no bound camera " + uid);
            }
            CloudState.Alert a = new CloudState.Alert();
            a.id = state.newId();
            a.uid = uid;
            a.time = System.currentTimeMillis() / 1000;
            a.type = type;
            a.subType = subType;
            a.picUrls = picUrl == null ? "" : picUrl;
            a.videoUrls = videoUrl == null ? "" : videoUrl;
            state.alerts.add(a);
            return a.time;
        }
    }

    /** A bound camera finishes a panorama: it films frames (JPEG, in shooting order, each a solid colour a step
     * further round the hue circle) and uploads them as a tar, AES-encrypted (ECB, after the tar's 4-byte
     * little-endian length) with a fresh 16-character key that the panorama alert's pic_pwd carries (type 3, sub_type 1,
     * which the app files as alert type 101). */
    public void raisePanorama(String uid, int frames) throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarOutputStream out = new TarOutputStream(tar)) {
            for (int i = 0; i < frames; i++) {
                put(out, String.format("%02d.jpg", i), jpeg(64, 48, Color.getHSBColor(i / (float) frames, 1f, 0.8f)));
            }
        }
        String key = CloudState.secret(8);
        byte[] packet = pack(tar.toByteArray(), key);
        synchronized (state) {
            String name = "panorama-" + state.newId() + ".tar";
            state.files.put(name, packet);
            raiseAlert(uid, 3, 1, state.baseUrl + "/files/" + name, null);
            state.alerts.get(state.alerts.size() - 1).picPwd = key;
        }
    }

    /** Data as the app's PacketUtil.decryptPacket reads it: its length (4 bytes, little-endian), then the data, padded
     * with zeros to whole blocks, AES-encrypted (ECB) under key (16 characters). */
    static byte[] pack(byte[] data, String key) {
        byte[] plain = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
            return ByteBuffer.allocate(4 + plain.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(data.length).put(aes.doFinal(plain)).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A bound doorbell camera sees faces: it uploads its picture and one picture per face as a tar (the picture
     * first, 64x48; then face i, solid, 16 + 8 * i pixels wide and 16 high, in order) and raises a face alert with its clip
     * (type 0, sub_type 7, which the app files as kind 24) whose message tells the face count; the alert's time
     * (seconds). */
    public long raiseFaceAlert(String uid, int faces, String videoUrl) throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarOutputStream out = new TarOutputStream(tar)) {
            put(out, "picture.jpg", jpeg(64, 48, Color.GRAY));
            for (int i = 0; i < faces; i++) {
                put(out, "face" + i + ".jpg", jpeg(16 + 8 * i, 16, Color.getHSBColor(i / (float) faces, 1f, 0.8f)));
            }
        }
        synchronized (state) {
            String name = "face-" + state.newId() + ".tar";
            state.files.put(name, tar.toByteArray());
            long time = raiseAlert(uid, 0, 7, state.baseUrl + "/files/" + name, videoUrl);
            state.alerts.get(state.alerts.size() - 1).message = "{\"faceCount\":" + faces + "}";
            return time;
        }
    }

    /** Adds one file to a tar. */
    private static void put(TarOutputStream out, String name, byte[] data) throws IOException {
        TarEntry entry = new TarEntry(name);
        entry.setSize(data.length);
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }

    private static byte[] jpeg(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A camera of the owner's armed Away scene detects something: it raises the alert (with the clip it uploaded at
     * videoUrl, or none) and sounds its alarm (state 5 in the device list) until the app turns the alarm off; the
     * alert's time (seconds). */
    public long soundAlarm(String uid, int type, int subType, String videoUrl) {
        long time = raiseAlert(uid, type, subType, null, videoUrl);
        synchronized (state) {
            state.devices.get(uid).alarmState = 5;
        }
        return time;
    }

    /** The alarm state the device list reports for this camera. */
    public int alarmState(String uid) {
        synchronized (state) {
            return state.devices.get(uid).alarmState;
        }
    }

    /** A bound camera uploads a recording (start and end in ms, its media bytes) to cloud storage: kept only
     * while the camera's plan runs (true when kept). */
    public boolean uploadCloudVideo(String uid, long start, long end, byte[] media) {
        synchronized (state) {
            return CloudStorageApi.upload(state, uid, start, end, media);
        }
    }

    /** The vendor lists a mall for a region (the country code the app sends). */
    public void addMallEntry(String region, String name, String mallUrl) {
        synchronized (state) {
            MiscApi.mallOf(state).add(CloudState.obj("id", state.newId(), "region", region, "name", name,
                    "iconUrl", "", "mallUrl", mallUrl, "createdTime", System.currentTimeMillis()));
        }
    }

    /** The recordings a camera keeps in cloud storage now. */
    public int cloudVideoCount(String uid) {
        synchronized (state) {
            return (int) CloudStorageApi.videosOf(state).stream().filter(v -> v.uid.equals(uid)).count();
        }
    }

    /** The last code the stand-in sent to this address (kind: activation, sms, reset, email-change), or null. */
    public String lastMessage(String to, String kind) {
        synchronized (state) {
            for (int i = state.outbox.size() - 1; i >= 0; i--) {
                CloudState.Message m = state.outbox.get(i);
                if (m.to.equals(to) && m.kind.equals(kind)) {
                    return m.code;
                }
            }
            return null;
        }
    }

    /** The link the activation mail carries. */
    public String activationLink(String account) {
        return url() + "/v4/users/activate?account=" + java.net.URLEncoder.encode(account, StandardCharsets.UTF_8)
                + "&code=" + lastMessage(account, "activation");
    }

    /** What a person reads off the captcha picture of this id (the ones handed out without id: null). */
    public String captchaText(String validationCodeId) {
        synchronized (state) {
            if (validationCodeId != null) {
                return state.captchas.get(validationCodeId);
            }
            String last = null;
            for (Map.Entry<String, String> e : state.captchas.entrySet()) {
                if (e.getKey().startsWith(AccountApi.NO_ID)) {
                    last = e.getValue();
                }
            }
            return last;
        }
    }

    /** The vendor's side issues an account-transfer code for this account. */
    public String issueTransferCode(String account) {
        synchronized (state) {
            return HomeApi.issueTransferCode(state, account);
        }
    }

    /** Whether the transfer code was redeemed (by its own account). */
    public boolean transferCodeRedeemed(String code) {
        synchronized (state) {
            return state.resetCodes.containsKey("redeemed:" + code);
        }
    }

    /** The other screen's side of a QR sign-in: the user id that confirmed this token, or null. */
    public String scanLoginUser(String token) {
        synchronized (state) {
            return state.resetCodes.get("scan:" + token);
        }
    }

    /** A bound camera goes off the network (false) or comes back (true); going off sends its owner an offline message. */
    public void setOnline(String uid, boolean online) {
        synchronized (state) {
            CloudState.Device d = state.devices.get(uid);
            if (d.online && !online) {
                AlertApi.deviceMessage(state, d, 0);
            }
            d.online = online;
        }
    }

    /** A bound camera took a new view password (after a reset) and tells the cloud. */
    public void setDevicePassword(String uid, String password) {
        synchronized (state) {
            state.devices.get(uid).password = password;
        }
    }

    /** The vendor publishes a new user-agreement version (what the app config names from now on). */
    public void publishAgreement(String version) {
        synchronized (state) {
            state.agreementVersion = version;
        }
    }

    /** The text of the last file uploaded under a name that starts with prefix, or null. */
    public String uploadedText(String prefix) {
        synchronized (state) {
            String last = null;
            for (Map.Entry<String, byte[]> e : state.files.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    last = new String(e.getValue(), StandardCharsets.UTF_8);
                }
            }
            return last;
        }
    }

    /** The vendor publishes a promotion banner at position (topBanner, bottomBanner, screen, window); its id. */
    public int publishBanner(String position, int category, String img, String url) {
        synchronized (state) {
            return HomeApi.publishBanner(state, position, category, img, url);
        }
    }

    /** How often the app reported a click on this banner. */
    public int bannerClicks(int id) {
        synchronized (state) {
            return Integer.parseInt(state.resetCodes.getOrDefault("banner-clicks:" + id, "0"));
        }
    }

    /** The vendor takes every promotion banner down. */
    public void withdrawBanners() {
        synchronized (state) {
            state.banners.entrySet().clear();
        }
    }
}
