/*
 * Cloud API stand-in: one request as the server sees it - method, path, the parameters in the
 * order they came (query string, then a form body), and the checks of the signature the app
 * sends with them (HMAC-SHA1, Base64, over "k1=v1&k2=v2..." in sent order, keyed by
 * "token&token_secret" of a session or by a fixed key).
 */
package standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Call {
    /** A refusal: answered with HTTP 200 and this code in the body, as the app's parsers expect. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final String method;
    final String path;
    final List<String[]> params = new ArrayList<>();
    final byte[] body;
    final String contentType;

    Call(String method, String path, String rawQuery, String contentType, InputStream in) throws IOException {
        this.method = method;
        this.path = path;
        this.contentType = contentType == null ? "" : contentType;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        this.body = out.toByteArray();
        parse(rawQuery);
        if (this.contentType.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void parse(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.add(new String[] {decode(name), decode(value)});
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The first value sent under name, or null. */
    String opt(String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    String opt(String name, String def) {
        String v = opt(name);
        return v == null || v.isEmpty() ? def : v;
    }

    /** A parameter the call can't do without: its absence is refused with 40000. */
    String need(String name) {
        String v = opt(name);
        if (v == null || v.isEmpty()) {
            throw new Fail(40000, "missing parameter " + name);
        }
        return v;
    }

    long optLong(String name, long def) {
        try {
            return Long.parseLong(opt(name, "" + def));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    boolean is(String m) {
        return method.equalsIgnoreCase(m);
    }

    /**
     * True when the hmac (or sign) parameter is HMAC-SHA1 under key of the parameters before it:
     * the app signs its map and may add unsigned parameters after it, so every leading run of the
     * sent parameters (less the signature itself) is tried, longest first.
     */
    boolean signedWith(String key) {
        String sent = opt("hmac") != null ? opt("hmac") : opt("sign");
        if (sent == null || key == null) {
            return false;
        }
        sent = sent.replace(' ', '+');
        List<String> pairs = new ArrayList<>();
        for (String[] p : params) {
            if (!p[0].equals("hmac") && !p[0].equals("sign")) {
                pairs.add(p[0] + "=" + p[1]);
            }
        }
        for (int n = pairs.size(); n >= 1; n--) {
            if (sent.equals(hmacSha1(key, String.join("&", pairs.subList(0, n))))) {
                return true;
            }
        }
        return false;
    }

    /** The signed-in session whose "token&token_secret" key signed this call; else refused with 20202. */
    CloudState.Session session(CloudState state) {
        for (CloudState.Session s : state.sessions()) {
            if (signedWith(s.token + "&" + s.secret)) {
                return s;
            }
        }
        throw new Fail(20202, "token invalid or signature mismatch");
    }

    static String hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- answers ----

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 20000);
        o.addProperty("msg", "success");
        return o;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = ok();
        o.add("data", data);
        return o;
    }

    static JsonObject ok(Map<String, ?> fields) {
        JsonObject o = ok();
        fields.forEach((k, v) -> o.add(k, CloudState.json(v)));
        return o;
    }

    static JsonObject fail(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }
}
