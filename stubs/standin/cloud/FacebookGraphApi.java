/*
 * Stand-in for Facebook's Graph API, the one call that the app makes through the Facebook SDK after a sign-in:
 * GET /v6.0/me (the SDK's Graph version) with the user's access token and the fields it asks for. A Facebook user
 * exists only when a test's own call signs one in (CloudStandIn.facebookSignIn), which issues that user's token;
 * any other token is refused as Graph refuses it (OAuthException 190). Kept in memory only.
 */
package standin.cloud;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class FacebookGraphApi {
    private static final Map<CloudState, Map<String, String[]>> byState = new WeakHashMap<>();

    private FacebookGraphApi() {
    }

    /** Access token -> {id, name, email}. */
    static synchronized Map<String, String[]> of(CloudState s) {
        return byState.computeIfAbsent(s, k -> new HashMap<>());
    }

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/v6.0/me", FacebookGraphApi::me);
    }

    static String signIn(CloudState s, String id, String name, String email) {
        String token = CloudState.secret(24);
        of(s).put(token, new String[] {id, name, email});
        return token;
    }

    static Object me(Call c, CloudState s) {
        String[] person = of(s).get(c.opt("access_token", ""));
        if (person == null) {
            return CloudState.obj("error", CloudState.obj("message", "Invalid OAuth access token.",
                    "type", "OAuthException", "code", 190));
        }
        JsonObject me = new JsonObject();
        for (String field : c.opt("fields", "id,name").split(",")) {
            if (field.equals("id")) {
                me.addProperty("id", person[0]);
            } else if (field.equals("name")) {
                me.addProperty("name", person[1]);
            } else if (field.equals("email") && !person[2].isEmpty()) {
                me.addProperty("email", person[2]);
            } else if (field.equals("picture")) {
                // a user without a picture of their own: Graph's empty silhouette
                me.add("picture", CloudState.obj("data", CloudState.obj("is_silhouette", true, "url", "")));
            }
        }
        return me;
    }
}
