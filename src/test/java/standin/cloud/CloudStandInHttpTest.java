package standin.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Drives the cloud stand-in over HTTP the way the app's clients sign and send their calls. */
public class CloudStandInHttpTest {
    private final CloudStandIn cloud = CloudStandIn.start();

    @After
    public void stop() {
        cloud.stop();
    }

    private JsonObject call(String method, String path, String signKey, String... kv) throws Exception {
        List<String> pairs = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            pairs.add(kv[i] + "=" + kv[i + 1]);
            query.append(query.length() == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        if (signKey != null) {
            query.append("&hmac=").append(URLEncoder.encode(Call.hmacSha1(signKey, String.join("&", pairs)), "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(cloud.url() + path + "?" + query).openConnection();
        con.setRequestMethod(method);
        try (InputStream in = con.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private String register(String email) throws Exception {
        String id = call("GET", "/v4/users/validation_code_id", null).get("validationCodeId").getAsString();
        call("POST", "/v4/users/register", null, "seq", "1", "name", "n", "account", email, "password", "pw1",
                "client_code", cloud.captchaText(id), "validationCodeId", id);
        URL link = new URL(cloud.activationLink(email));
        link.openStream().close();
        JsonObject data = call("GET", "/v4/users/login", null, "seq", "1", "account", email, "password", "pw1").getAsJsonObject("data");
        return data.get("userid").getAsString() + " " + data.get("token").getAsString() + "&" + data.get("token_secret").getAsString();
    }

    @Test
    public void accountsAreCheckedAndSignedCallsNeedTheSessionKey() throws Exception {
        String id = call("GET", "/v4/users/validation_code_id", null).get("validationCodeId").getAsString();
        assertEquals(40120, call("POST", "/v4/users/register", null, "account", "a@x.test", "password", "p",
                "client_code", "wrong", "validationCodeId", id).get("code").getAsInt());
        String[] a = register("a@x.test").split(" ");
        assertEquals(20261, call("GET", "/v4/users/login", null, "account", "a@x.test", "password", "bad").get("code").getAsInt());
        assertEquals(20253, call("GET", "/v4/users/login", null, "account", "b@x.test", "password", "pw1").get("code").getAsInt());
        assertEquals(20000, call("GET", "/v4/users/prop", a[1], "seq", "1", "userid", a[0]).get("code").getAsInt());
        assertEquals(20202, call("GET", "/v4/users/prop", "forged&key", "seq", "1", "userid", a[0]).get("code").getAsInt());
    }

    @Test
    public void aPairedCameraIsSharedWithAnInvitedAccount() throws Exception {
        String[] owner = register("o@x.test").split(" ");
        String[] friend = register("f@x.test").split(" ");
        String key = call("GET", "/v2/qrcode/get_bindkey", owner[1], "seq", "1", "userid", owner[0], "timestamp", "1")
                .getAsJsonObject("data").get("bindkey").getAsString();
        assertTrue(cloud.bindDevice(key, "CAM0000000000001", "TNPXX-000001-ABCDE", "yunyi.camera.v1", "view"));
        String token = call("POST", "/v5/deviceshare/invite", owner[1], "seq", "1", "userid", owner[0],
                "uid", "CAM0000000000001", "type", "2", "share_to_id", friend[0]).getAsJsonObject("data").get("share_token").getAsString();
        assertEquals(20000, call("PUT", "/v5/deviceshare/accept", friend[1], "seq", "1", "userid", friend[0],
                "share_token", token, "accept", "true").get("code").getAsInt());
        JsonObject shared = call("GET", "/v4/devices/list", friend[1], "seq", "1", "userid", friend[0])
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertTrue(shared.get("flag").getAsBoolean());
        assertEquals(41406, call("GET", "/v2/devices/edit", friend[1], "seq", "1", "userid", friend[0],
                "uid", "CAM0000000000001", "name", "mine").get("code").getAsInt());
    }
}
