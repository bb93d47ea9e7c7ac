/*
 * Cloud API stand-in: everything the stand-in keeps, in memory only - accounts and their
 * sessions, the codes it issues (captcha, activation, SMS, password reset) and the mails/texts that
 * carry them, bind keys, bound devices with their settings and P2P connection info, shares,
 * invitations and friend names, alerts, device-state messages, scenes, agreement events and uploaded files.
 */
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class CloudState {
    static final class User {
        String id;
        String account;
        String email = "";
        String mobile = "";
        String password;
        String name = "";
        String img = "";
        String firstName = "";
        String lastName = "";
        String birthday = "";
        String language = "";
        String timezone = "";
        String location = "";
        String country = "";
        String region = "";
        String notifySoundUri = "";
        String adPushFlag = "1";
        boolean active;
        String activationCode;
        long registerTime;
        String agreementVersion = "";
        final Map<String, String> friendNames = new LinkedHashMap<>();
        final List<JsonObject> agreementEvents = new ArrayList<>();
        final List<String> loginDevices = new ArrayList<>();
        String sceneUids;
        int sceneId;
        int sceneStat;
    }

    static final class Session {
        String token;
        String secret;
        String userId;
    }

    static final class BindKey {
        String key;
        String userId;
        long created;
        String uid;
    }

    static final class Share {
        String inviteeId;
        long sharedTime;
        long lastAccessTime;
        int accessCount;
        String accessRight = "1";
    }

    static final class Device {
        String uid;
        String did;
        String model;
        String name;
        String message = "";
        String ownerId;
        String password;
        String pincode = "";
        boolean online = true;
        /** The alarm state the device list reports as "state": 1 normal, 5 sounding its Away-scene alarm. */
        int alarmState = 1;
        long boundTime;
        String timezone = "";
        String language = "";
        String appParam = "";
        String ipcParam = "";
        String tnpInitString = "";
        String tnpLicense = "";
        String appPushFlag = "1";
        String onlinePushFlag = "0";
        String onvifAccount = "";
        String onvifPassword = "";
        int onvifState;
        final Map<String, String> pushProps = new LinkedHashMap<>();
        final Map<String, Share> shares = new LinkedHashMap<>();
    }

    static final class Invitation {
        String id;
        String uid;
        String token;
        String inviterId;
        String inviteeId;
        int type;
        /** 1 waiting, 2 accepted, 3 declined, 4 withdrawn. */
        int state = 1;
        long created;
        long updated;
        long expireIn = 3 * 24 * 3600;
    }

    static final class Alert {
        String id;
        String uid;
        long time;
        int type;
        int subType;
        String picUrls = "";
        String videoUrls = "";
        String picPwd = "";
        String videoPwd = "";
        String message = "";
        int category;
        boolean deleted;
    }

    /** A mail or text message the stand-in sent: stands for the user's mailbox or phone. */
    static final class Message {
        String to;
        String kind;
        String code;
    }

    private static final SecureRandom random = new SecureRandom();
    private final AtomicLong nextId = new AtomicLong(100001);

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, String> captchas = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new LinkedHashMap<>();
    final Map<String, String> resetCodes = new LinkedHashMap<>();
    final List<Message> outbox = new ArrayList<>();
    final Map<String, BindKey> bindKeys = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Invitation> invitations = new LinkedHashMap<>();
    final List<Alert> alerts = new ArrayList<>();
    /** Device-state messages of the message centre (msg_type 1), each with the user it is for ("to"). */
    final List<JsonObject> deviceMessages = new ArrayList<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final List<JsonObject> pushBindings = new ArrayList<>();
    final List<JsonObject> reports = new ArrayList<>();
    final JsonObject banners = new JsonObject();
    /** Where the stand-in answers, e.g. http://127.0.0.1:41234 (for the URLs it hands out). */
    String baseUrl = "";
    /** The app config the stand-in hands out (the part of it the app reads). */
    String agreementVersion = "1.0";
    int maxSharesPerDevice = 5;

    Collection<Session> sessions() {
        return sessions.values();
    }

    String newId() {
        return String.valueOf(nextId.getAndIncrement());
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    static String secret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    void send(String to, String kind, String code) {
        Message m = new Message();
        m.to = to;
        m.kind = kind;
        m.code = code;
        outbox.add(m);
    }

    /** The user that signs in as account: by account, e-mail or mobile. */
    User findAccount(String account) {
        if (account == null || account.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (account.equalsIgnoreCase(u.account) || account.equalsIgnoreCase(u.email) || account.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    Session openSession(User u) {
        Session s = new Session();
        s.token = secret(16);
        s.secret = secret(16);
        s.userId = u.id;
        sessions.put(s.token, s);
        return s;
    }

    void closeSessions(String userId) {
        sessions.values().removeIf(s -> s.userId.equals(userId));
    }

    /** A device the user owns or that is shared with them; else refused. */
    Device deviceOf(String userId, String uid) {
        Device d = uid == null ? null : devices.get(uid);
        if (d == null) {
            for (Device x : devices.values()) {
                if (x.did != null && x.did.equals(uid)) {
                    d = x;
                }
            }
        }
        if (d == null || !(d.ownerId.equals(userId) || d.shares.containsKey(userId))) {
            throw new Call.Fail(20243, "device not bound to this account");
        }
        return d;
    }

    Device ownedBy(String userId, String uid) {
        Device d = deviceOf(userId, uid);
        if (!d.ownerId.equals(userId)) {
            throw new Call.Fail(41406, "only the owner may do this");
        }
        return d;
    }

    private static final Gson gson = new Gson();

    static JsonElement json(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        return gson.toJsonTree(v);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }
}
