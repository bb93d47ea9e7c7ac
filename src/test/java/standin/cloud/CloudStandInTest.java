package standin.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.bean.deviceshare.DeviceShareDetail;
import com.dorvania.yicamera.util.AesDecryptor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Drives the cloud stand-in over HTTP as the app's clients sign and send their calls (the hmac over the signed
 * parameters in sent order, keyed "token&token_secret"), and reads its answers with the app's own beans where they
 * are built.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudStandInTest {
    /**
     * Sixteen characters long, so substring(0, 16) at the decrypt step uses the whole UID as the
     * AES key.
     */
    private static final String UID = "CAM0000000000001";
    private final CloudStandIn cloud = CloudStandIn.start();

    @After
    public void stop() {
        cloud.stop();
    }

    /** kv: the signed parameters; a "|" entry ends them, the ones after it are sent unsigned, as some clients do. */
    private JSONObject call(String method, String path, String signKey, String... kv) throws Exception {
        List<String> signed = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        boolean signing = true;
        String tail = "";
        // Steps two at a time through the pairs; with "seq","1","userid","u","|","country","US"
        // the marker sits at index 4, i-- makes it 3, the loop step makes it 5, so country=US goes
        // to the tail.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i].equals("|")) {
                signing = false;
                i--;
                continue;
            }
            String pair = kv[i] + "=" + URLEncoder.encode(kv[i + 1], "UTF-8");
            if (signing) {
                // The hmac covers raw values joined with "&" in sent order, while the query
                // carries them URL-encoded.
                signed.add(kv[i] + "=" + kv[i + 1]);
                query.append(query.length() == 0 ? "" : "&").append(pair);
            } else {
                tail += "&" + pair;
            }
        }
        // A null key sends an unsigned call, as registration and login are sent.
        if (signKey != null) {
            // The hmac goes after the signed pairs and before the unsigned tail.
            query.append("&hmac=").append(URLEncoder.encode(Call.hmacSha1(signKey, String.join("&", signed)), "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(cloud.url() + path + "?" + query + tail).openConnection();
        con.setRequestMethod(method);
        // HttpURLConnection throws here on an HTTP error status, so every result code asserted in
        // these tests comes back in the JSON body.
        try (InputStream in = con.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers, activates by the mailed link and logs in: {userid, "token&token_secret"}. */
    private String[] signUp(String email) throws Exception {
        String id = call("GET", "/v4/users/validation_code_id", null).getString("validationCodeId");
        assertEquals(20000, call("POST", "/v4/users/register", null, "seq", "1", "name", "n", "account", email,
                "password", "pw1", "client_code", cloud.captchaText(id), "validationCodeId", id).getInt("code"));
        // Before activation a login with the right password gets 40110.
        assertEquals(40110, call("GET", "/v4/users/login", null, "account", email, "password", "pw1").getInt("code"));
        // Opening the link is enough to activate; the body is discarded.
        new URL(cloud.activationLink(email)).openStream().close();
        JSONObject data = call("GET", "/v4/users/login", null, "seq", "1", "account", email, "password", "pw1").getJSONObject("data");
        return new String[] {data.getString("userid"), data.getString("token") + "&" + data.getString("token_secret")};
    }

    /**
     * Gets a bindkey signed by the owner, sees ret 0 for it before any device is bound, then binds
     * a camera with the UID, a device id, a model and a view password under that key; the key is
     * returned so a test can check it again.
     */
    private String pair(String[] owner) throws Exception {
        String key = call("GET", "/v2/qrcode/get_bindkey", owner[1], "seq", "1", "userid", owner[0], "timestamp", "1")
                .getJSONObject("data").getString("bindkey");
        assertEquals(0, call("GET", "/v2/qrcode/check_bindkey", owner[1], "seq", "1", "bindkey", key, "timestamp", "2")
                .getJSONObject("data").getInt("ret"));
        assertTrue(cloud.bindDevice(key, UID, "TNPXX-000001-ABCDE", "yunyi.camera.v1", "view-pw"));
        return key;
    }

    @Test
    public void accountCodesAndSignature() throws Exception {
        String id = call("GET", "/v4/users/validation_code_id", null).getString("validationCodeId");
        // A wrong captcha text gets 40120; the same account registered again with a correct
        // captcha gets 20254.
        assertEquals(40120, call("POST", "/v4/users/register", null, "account", "a@x.test", "password", "p",
                "client_code", "wrong", "validationCodeId", id).getInt("code"));
        String[] a = signUp("a@x.test");
        String id2 = call("GET", "/v4/users/validation_code_id", null).getString("validationCodeId");
        assertEquals(20254, call("POST", "/v4/users/register", null, "account", "a@x.test", "password", "p",
                "client_code", cloud.captchaText(id2), "validationCodeId", id2).getInt("code"));
        // A wrong password gets 20261 and an account that was never registered gets 20253.
        assertEquals(20261, call("GET", "/v4/users/login", null, "account", "a@x.test", "password", "bad").getInt("code"));
        assertEquals(20253, call("GET", "/v4/users/login", null, "account", "b@x.test", "password", "pw1").getInt("code"));
        // signed prefix, then parameters the client adds after signing
        assertEquals(20000, call("POST", "/v4/users/auth_token", a[1], "seq", "1", "userid", a[0], "token", "qr",
                "|", "country", "US").getInt("code"));
        // A hmac keyed with a made-up token pair gets 20202.
        assertEquals(20202, call("GET", "/v4/users/prop", "forged&key", "seq", "1", "userid", a[0]).getInt("code"));
        // A password change whose current password is wrong gets 20261, as a wrong login password
        // does.
        assertEquals(20261, call("POST", "/v4/users/password", a[1], "seq", "1", "userid", a[0], "password", "bad",
                "new_password", "pw2").getInt("code"));
    }

    @Test
    public void pairedCameraListedRenamedDeleted() throws Exception {
        String[] owner = signUp("o@x.test");
        String key = pair(owner);
        // After binding, checking the same key returns the camera's UID.
        assertEquals(UID, call("GET", "/v2/qrcode/check_bindkey", owner[1], "seq", "1", "bindkey", key, "timestamp", "3")
                .getJSONObject("data").getString("uid"));
        JSONObject cam = call("GET", "/v4/devices/list", owner[1], "seq", "1", "userid", owner[0]).getJSONArray("data").getJSONObject(0);
        // The owner's own camera is listed with flag false; the friend's shared copy is listed
        // with flag true.
        assertFalse(cam.getBoolean("flag"));
        // The listed password is hex; each two characters become one byte, and decrypting with the
        // UID as key must give back the view password given at binding.
        byte[] hex = new byte[cam.getString("password").length() / 2];
        for (int i = 0; i < hex.length; i++) {
            hex[i] = (byte) Integer.parseInt(cam.getString("password").substring(2 * i, 2 * i + 2), 16);
        }
        assertEquals("view-pw", new String(new AesDecryptor(UID.substring(0, 16).getBytes()).decrypt(hex)));
        JSONObject tnp = call("GET", "/v4/tnp/device_info", owner[1], "seq", "1", "userid", owner[0], "uid", UID).getJSONObject("data");
        assertEquals("TNPXX-000001-ABCDE", tnp.getString("DID"));
        // Rename and delete address the camera by its device id, not its UID; after delete the
        // owner's list is empty.
        assertEquals(20000, call("GET", "/v2/devices/edit", owner[1], "seq", "1", "userid", owner[0], "token", "t",
                "uid", "TNPXX-000001-ABCDE", "name", "Porch", "message", "").getInt("code"));
        assertEquals("Porch", call("GET", "/v4/devices/list", owner[1], "seq", "1", "userid", owner[0])
                .getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(20000, call("GET", "/v2/devices/del", owner[1], "seq", "1", "userid", owner[0], "token", "t",
                "uid", "TNPXX-000001-ABCDE").getInt("code"));
        assertEquals(0, call("GET", "/v4/devices/list", owner[1], "seq", "1", "userid", owner[0]).getJSONArray("data").length());
    }

    @Test
    public void invitationSentByOneAccountAcceptedByAnother() throws Exception {
        String[] owner = signUp("o@x.test");
        String[] friend = signUp("f@x.test");
        pair(owner);
        // Inviting user id 999, which no sign-up created, gets 20200; the second invite of the
        // same friend gets 41413.
        assertEquals(20200, call("POST", "/v5/deviceshare/invite", owner[1], "seq", "1", "userid", owner[0],
                "uid", UID, "type", "2", "share_to_id", "999").getInt("code"));
        String token = call("POST", "/v5/deviceshare/invite", owner[1], "seq", "1", "userid", owner[0], "uid", UID,
                "type", "2", "share_to_id", friend[0]).getJSONObject("data").getString("share_token");
        assertEquals(41413, call("POST", "/v5/deviceshare/invite", owner[1], "seq", "1", "userid", owner[0], "uid", UID,
                "type", "2", "share_to_id", friend[0]).getInt("code"));
        JSONArray invitations = call("GET", "/v5/deviceshare/invitee/invitations", friend[1], "seq", "1", "userid", friend[0])
                .getJSONArray("data");
        assertEquals(token, invitations.getJSONObject(0).getString("share_token"));
        // Accepting once succeeds; accepting the same token again gets 41409.
        assertEquals(20000, call("PUT", "/v5/deviceshare/accept", friend[1], "seq", "1", "userid", friend[0],
                "share_token", token, "accept", "true").getInt("code"));
        assertEquals(41409, call("PUT", "/v5/deviceshare/accept", friend[1], "seq", "1", "userid", friend[0],
                "share_token", token, "accept", "true").getInt("code"));
        assertTrue(call("GET", "/v4/devices/list", friend[1], "seq", "1", "userid", friend[0])
                .getJSONArray("data").getJSONObject(0).getBoolean("flag"));
        // DeviceShareDetail.fromJson parses the owner's first share entry, whose userId must be
        // the friend's.
        DeviceShareDetail detail = DeviceShareDetail.fromJson(call("GET", "/v4/deviceshare/shareddetails", owner[1],
                "seq", "1", "userid", owner[0], "uid", UID).getJSONArray("data").getJSONObject(0));
        assertEquals(friend[0], detail.userId);
        // The friend, who holds the camera only by share, gets 41406 when renaming it.
        assertEquals(41406, call("GET", "/v2/devices/edit", friend[1], "seq", "1", "userid", friend[0],
                "uid", UID, "name", "mine").getInt("code"));
    }
}
