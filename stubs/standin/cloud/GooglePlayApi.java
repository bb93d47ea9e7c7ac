/*
 * Cloud API stand-in: the Google Play acknowledgement path (/orderpay/v8/google/play/autorenew/ack). The
 * stand-in knows a Play purchase only when a test's own call records it (CloudStandIn.googlePlayPurchase); an
 * acknowledgement of any other token answers 60311 (no such order). A purchase made for a camera's plan starts
 * that plan when acknowledged (an auto-renewing Play subscription, payType 70). Kept in memory only.
 */
package standin.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

final class GooglePlayApi {
    static final class Purchases {
        final Set<String> unacknowledged = new HashSet<>();
        final Set<String> acknowledged = new HashSet<>();
        /** Purchase token -> {camera uid, days} of the plan bought. */
        final Map<String, Object[]> plans = new java.util.HashMap<>();
    }

    private static final Map<CloudState, Purchases> byState = new WeakHashMap<>();

    private GooglePlayApi() {
    }

    static synchronized Purchases of(CloudState s) {
        return byState.computeIfAbsent(s, k -> new Purchases());
    }

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/orderpay/v8/google/play/autorenew/ack", GooglePlayApi::ack);
    }

    /** The JSON body's fields, sorted by name, are what the app signs (hmac under "token&token_secret"). */
    static Object ack(Call c, CloudState s) {
        JsonObject body = JsonParser.parseString(new String(c.body, StandardCharsets.UTF_8)).getAsJsonObject();
        TreeMap<String, String> fields = new TreeMap<>();
        body.entrySet().stream().filter(e -> !e.getValue().isJsonNull())
                .forEach(e -> fields.put(e.getKey(), e.getValue().getAsString()));
        String hmac = fields.remove("hmac");
        fields.forEach((k, v) -> c.params.add(new String[] {k, v}));
        c.params.add(new String[] {"hmac", hmac});
        String userId = c.session(s).userId;
        String token = fields.get("userPurchaseToken");
        Purchases p = of(s);
        if (p.acknowledged.contains(token)) {
            return Call.fail(60312, "purchase already acknowledged");
        }
        if (!p.unacknowledged.remove(token)) {
            return Call.fail(60311, "no such order");
        }
        p.acknowledged.add(token);
        Object[] plan = p.plans.get(token);
        if (plan != null) {
            CloudStorageApi.startPlan(s, userId, (String) plan[0], fields.get("orderCode"), (Integer) plan[1], 70);
        }
        return Call.ok();
    }
}
