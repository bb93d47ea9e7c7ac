/*
 * Cloud API stand-in: the device paths - bind keys for pairing (a camera that got the key binds
 * itself to the key's account through CloudStandIn.bindDevice), the account's device list, rename,
 * delete, device info, view password and PIN code, the P2P connection info (/v4/tnp/device_info),
 * owners, ONVIF state and the firmware/app version checks.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Routes the device paths to handlers that read and change the shared CloudState, each starting
 * from the caller's session. Pairing goes through a bind key kept in bindKeys. bindKey or bindCode
 * create it, bind sets its uid when a camera claims it, and checkBindKey reports ret 1 once that
 * uid is set. The sensor, algorithm, relations and version routes give fixed answers: empty
 * arrays, and needUpdate always false.
 */
final class DeviceApi {
    private DeviceApi() {
    }

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/v2/qrcode/get_bindkey", DeviceApi::bindKey);
        r.put("/v5/bind_code/app", DeviceApi::bindCode);
        r.put("/v2/qrcode/check_bindkey", DeviceApi::checkBindKey);
        r.put("/v4/devices/list", DeviceApi::list);
        r.put("/v2/devices/edit", DeviceApi::rename);
        r.put("/v2/devices/del", DeviceApi::delete);
        r.put("/v5/devices/deviceinfo", DeviceApi::deviceInfo);
        r.put("/v5/devices/password", DeviceApi::password);
        r.put("/v4/devices/sharepassword", DeviceApi::sharePassword);
        r.put("/v4/devices/pincode", DeviceApi::pincode);
        r.put("/v4/tnp/device_info", DeviceApi::tnpInfo);
        r.put("/v5/devices/owners", DeviceApi::owners);
        r.put("/v5/devices/relations", DeviceApi::relations);
        r.put("/v5/devices/getSensorsState", (c, s) -> {
            c.session(s);
            return Call.ok(new JsonArray());
        });
        r.put("/v5/devices/algorithm/data", (c, s) -> {
            s.deviceOf(c.session(s).userId, c.need("uid"));
            return Call.ok(CloudState.obj("metadata", new JsonArray()));
        });
        r.put("/v4/weixin/app/device_status", DeviceApi::pushFlag);
        r.put("/v2/ipc/sync_time", (c, s) -> Call.ok(java.util.Map.of("time", System.currentTimeMillis() / 1000)));
        r.put("/vmanager/upgrade", (c, s) -> Call.ok(java.util.Map.of("needUpdate", false, "forceUpdate", false,
                "version", c.opt("version", ""))));
        r.put("/vmanager/app/version", (c, s) -> Call.ok(java.util.Map.of("needUpdate", false)));
    }

    static Object bindKey(Call c, CloudState s) {
        CloudState.BindKey k = newKey(s, c.session(s).userId);
        return Call.ok(CloudState.obj("bindkey", k.key, "expire", 600));
    }

    static CloudState.BindKey newKey(CloudState s, String userId) {
        CloudState.BindKey k = new CloudState.BindKey();
        k.key = CloudState.secret(5);
        k.userId = userId;
        k.created = System.currentTimeMillis();
        s.bindKeys.put(k.key, k);
        return k;
    }

    /** A bind key for the LAN device with this did, with the device's uid: a bound device's, else that of the device
     * on the network (a gateway stand-in) with the did; a did that no device has is not registered (54003). */
    static Object bindCode(Call c, CloudState s) {
        String userId = c.session(s).userId;
        String did = c.need("did");
        CloudState.Device d = s.devices.values().stream().filter(x -> did.equals(x.did)).findFirst().orElse(null);
        if (d != null && !d.ownerId.equals(userId)) {
            throw new Call.Fail(54011, "device is bound to another account");
        }
        String uid = d != null ? d.uid : standin.gateway.GatewayDevice.uidOf(did);
        if (uid == null) {
            throw new Call.Fail(54003, "device not registered");
        }
        CloudState.BindKey k = newKey(s, userId);
        k.uid = d == null ? null : d.uid;
        return Call.ok(CloudState.obj("bindKey", k.key, "status", d == null ? 0 : 1, "uid", uid, "bindUser", userId));
    }

    static Object checkBindKey(Call c, CloudState s) {
        String userId = c.session(s).userId;
        CloudState.BindKey k = s.bindKeys.get(c.need("bindkey"));
        if (k == null || !k.userId.equals(userId)) {
            return Call.fail(20200, "unknown bind key");
        }
        boolean bound = k.uid != null;
        return Call.ok(CloudState.obj("ret", bound ? 1 : 0, "uid", bound ? k.uid : "", "check_after", 3));
    }

    /** The camera side of pairing: the camera that was handed bindKey binds itself to its account. */
    static boolean bind(CloudState s, String bindKey, String uid, String did, String model, String password) {
        CloudState.BindKey k = s.bindKeys.get(bindKey);
        CloudState.Device d = s.devices.get(uid);
        if (k == null || (d != null && !d.ownerId.equals(k.userId))) {
            return false;
        }
        if (d == null) {
            d = new CloudState.Device();
            d.uid = uid;
            d.name = model;
            s.devices.put(uid, d);
        }
        d.did = did;
        d.model = model;
        d.password = password;
        d.ownerId = k.userId;
        d.boundTime = System.currentTimeMillis() / 1000;
        if (d.tnpLicense.isEmpty()) {
            d.tnpInitString = "127.0.0.1";
            d.tnpLicense = Call.hmacSha1(uid, did).substring(0, 6);
        }
        // A camera on the network reports its Wi-Fi as it binds.
        standin.camera.CameraDevice camera = standin.camera.CameraNetwork.find(uid);
        if (camera != null) {
            d.ipcParam = camera.ipcParam();
        }
        k.uid = uid;
        return true;
    }

    /** The account's devices as DeviceManager reads them: "category" 0 for an own device and 1 for one shared with
     * the user, "count" the people an own device is shared with, "nickname" the name of who shared it. */
    static Object list(Call c, CloudState s) {
        String userId = c.session(s).userId;
        JsonArray list = new JsonArray();
        for (CloudState.Device d : s.devices.values()) {
            CloudState.Share share = d.shares.get(userId);
            if (!d.ownerId.equals(userId) && share == null) {
                continue;
            }
            JsonObject o = CloudState.obj("uid", d.uid, "did", d.did, "model", ProductTypes.of(d.model), "name", d.name,
                    "message", d.message, "flag", share != null, "share", share == null && !d.shares.isEmpty(),
                    "hasPincode", !d.pincode.isEmpty(), "online", d.online, "state", d.alarmState,
                    "password", encrypt(d.uid, d.password), "ipcParam", d.ipcParam,
                    "category", share == null ? 0 : 1, "count", d.shares.size());
            if (share != null) {
                CloudState.User owner = s.users.get(d.ownerId);
                o.addProperty("nickname", s.users.get(userId).friendNames.getOrDefault(owner.id, owner.name));
                o.addProperty("sharedBy", Long.parseLong(d.ownerId));
                o.addProperty("sharedTime", share.sharedTime);
                o.addProperty("lastAccessTime", share.lastAccessTime);
                o.addProperty("accessCount", share.accessCount);
                o.addProperty("accessRight", Integer.parseInt(share.accessRight));
            }
            list.add(o);
        }
        return Call.ok(list);
    }

    /** The view password as the device list carries it: AES/ECB under the uid's first 16 characters, hex. */
    static String encrypt(String keySource, String text) {
        if (text == null || text.isEmpty() || keySource.length() < 16) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keySource.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object rename(Call c, CloudState s) {
        CloudState.Device d = s.ownedBy(c.session(s).userId, c.need("uid"));
        d.name = c.opt("name", d.name);
        d.message = c.opt("message", d.message);
        return Call.ok();
    }

    /** The owner unbinds the camera (its shares and alerts go with it); an invitee drops the share. */
    static Object delete(Call c, CloudState s) {
        String userId = c.session(s).userId;
        CloudState.Device d = s.deviceOf(userId, c.need("uid"));
        if (d.ownerId.equals(userId)) {
            s.devices.remove(d.uid);
            s.alerts.removeIf(a -> a.uid.equals(d.uid));
            s.invitations.values().removeIf(i -> i.uid.equals(d.uid));
        } else {
            d.shares.remove(userId);
        }
        return Call.ok();
    }

    static Object deviceInfo(Call c, CloudState s) {
        String userId = c.session(s).userId;
        if (c.is("GET")) {
            JsonObject data = new JsonObject();
            for (String uid : c.need("uids").split(",")) {
                if (uid.isEmpty()) {
                    continue;
                }
                CloudState.Device d = s.deviceOf(userId, uid);
                JsonObject info = CloudState.obj("did", d.did, "timezone", d.timezone, "language", d.language);
                info.add("appParam", d.appParam.isEmpty() ? new JsonObject() : JsonParser.parseString(d.appParam));
                data.add(uid, info);
            }
            return Call.ok(data);
        }
        CloudState.Device d = s.ownedBy(userId, c.need("uid"));
        d.timezone = c.opt("timezone", d.timezone);
        d.language = c.opt("language", d.language);
        String appParam = c.opt("app_param");
        if (appParam != null && !appParam.isEmpty()) {
            JsonParser.parseString(appParam);
            d.appParam = appParam;
        }
        return Call.ok();
    }

    /** Fetches or sets the camera's view password; answers it ciphered under the first 16 characters of uid. */
    static Object password(Call c, CloudState s) {
        String userId = c.session(s).userId;
        String uid = c.need("uid");
        CloudState.Device d = s.devices.containsKey(uid) ? s.ownedBy(userId, uid) : s.ownedBy(userId, c.need("userid"));
        // Without a PIN code the call only fetches the password; with one the cloud sets it and hands it
        // to the camera over the camera's own link.
        String pincode = c.opt("pincode");
        if (pincode != null && !pincode.isEmpty()) {
            d.password = pincode;
            standin.camera.CameraDevice camera = standin.camera.CameraNetwork.find(d.uid);
            if (camera != null) {
                camera.setPassword(d.password);
            }
        }
        return Call.ok(CloudState.obj("password", encrypt(uid, d.password)));
    }

    static Object sharePassword(Call c, CloudState s) {
        CloudState.Device d = s.deviceOf(c.session(s).userId, c.need("uid"));
        return Call.ok(CloudState.obj("password", encrypt(d.uid, d.password)));
    }

    static Object pincode(Call c, CloudState s) {
        String userId = c.session(s).userId;
        if (c.is("GET")) {
            CloudState.Device d = s.deviceOf(userId, c.need("uid"));
            JsonObject o = Call.ok();
            o.addProperty("match", d.pincode.equals(c.opt("pincode", "")));
            return o;
        }
        CloudState.Device d = s.ownedBy(userId, c.need("uid"));
        if (!d.pincode.isEmpty() && !d.pincode.equals(c.opt("old_pincode"))) {
            throw new Call.Fail(20261, "old pincode wrong");
        }
        d.pincode = c.opt("new_pincode", "");
        return Call.ok();
    }

    static Object tnpInfo(Call c, CloudState s) {
        CloudState.Device d = s.deviceOf(c.session(s).userId, c.need("uid"));
        return Call.ok(CloudState.obj("DID", d.did, "InitString", d.tnpInitString, "License", d.tnpLicense));
    }

    static Object owners(Call c, CloudState s) {
        CloudState.Device d = s.deviceOf(c.session(s).userId, c.need("did"));
        CloudState.User owner = s.users.get(d.ownerId);
        JsonArray list = new JsonArray();
        list.add(CloudState.obj("user_id", owner.id, "did", d.did, "user_info",
                CloudState.obj("email", owner.email, "mobile", owner.mobile, "name", owner.name)));
        return Call.ok(list);
    }

    /** Gateway to sub-device relations: the stand-in's cameras have no sub-devices. */
    static Object relations(Call c, CloudState s) {
        String userId = c.session(s).userId;
        for (String uid : c.need("uid").split(",")) {
            if (!uid.isEmpty()) {
                s.deviceOf(userId, uid);
            }
        }
        return Call.ok(new JsonArray());
    }

    static Object pushFlag(Call c, CloudState s) {
        CloudState.Device d = s.deviceOf(c.session(s).userId, c.need("uid"));
        if (!c.is("GET")) {
            d.appPushFlag = c.need("push_flag");
        }
        return Call.ok(CloudState.obj("push_flag", d.appPushFlag));
    }

    /** /v5/devices/{uid}/state and /devices/{uid}/onvif/state. */
    static Object byPath(Call c, CloudState s, String uid, String rest) {
        String userId = c.session(s).userId;
        CloudState.Device d = s.deviceOf(userId, uid);
        if (rest.equals("state")) {
            d.alarmState = Integer.parseInt(c.opt("state", "1"));
            return Call.ok();
        }
        if (!c.is("GET")) {
            s.ownedBy(userId, uid);
            d.onvifState = Integer.parseInt(c.opt("state", "" + d.onvifState));
            d.onvifAccount = c.opt("onvifAccount", d.onvifAccount);
            d.onvifPassword = c.opt("onvifPassword", d.onvifPassword);
        }
        return Call.ok(CloudState.obj("state", d.onvifState, "onvifAccount", d.onvifAccount, "onvifPassword", d.onvifPassword));
    }
}
