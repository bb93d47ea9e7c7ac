/*
 * Cloud API stand-in: the emergency (E911) paths - the user's emergency addresses and the cameras at each
 * (/users/address/...), the user's E911 state (/vas/v8/e911/users/state), the Noonlight authorization and
 * alarms (/vas/v8/e911/noonlight/...) and the places lookup (/vas/v8/e911/place/...). The service is unpaid
 * (state 0) until a test's own call buys it (CloudStandIn.e911Purchase: state 20); the user then authorizes
 * Noonlight on the page the authorize address names (/noonlight/authorize: progress 1), and once an address
 * holds a camera the setup is done (progress 2). An alarm needs the running service, the authorization and a
 * camera of the user at one of the user's addresses; it is kept (CloudStandIn.e911Alarms). Places are the
 * ones the vendor's side lists (CloudStandIn.addPlace). The /users/address calls are signed over the keys the
 * app names in its "hmac" header, in that order, with the session token. Kept in memory only.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps E911 data for each CloudState in a WeakHashMap keyed by that state, created on first use
 * by of. Each state therefore gets its own services, addresses, pending authorizations, alarms and
 * places. The /users/address calls find their user by recomputing HMAC-SHA1 over the named keys
 * with every session token, while the /vas calls use the session. state turns a service at 20 into
 * 30 once its end time has passed, and running requires 20 before an authorize link or an alarm is
 * given. Place lookups search only the places held in memory, by substring for autocomplete or by
 * a flat distance for nearby.
 */
final class E911Api {
    private E911Api() {
    }

    static final class Address {
        int id;
        String userId;
        String line1;
        String line2;
        String city;
        String state;
        String zip;
        final Set<String> uids = new LinkedHashSet<>();
    }

    static final class Service {
        int state;
        long start;
        long end;
        boolean authorized;
        String phone = "";
    }

    static final class Place {
        String id;
        String name;
        String line1;
        String city;
        String state;
        String zip;
        double lat;
        double lng;
    }

    static final class E911 {
        final Map<String, Service> services = new LinkedHashMap<>();
        final List<Address> addresses = new ArrayList<>();
        final Map<String, String> authorizations = new LinkedHashMap<>();
        final List<JsonObject> alarms = new ArrayList<>();
        final List<Place> places = new ArrayList<>();
        int nextAddress = 1;
    }

    private static final Map<CloudState, E911> byState = new WeakHashMap<>();

    static E911 of(CloudState s) {
        return byState.computeIfAbsent(s, k -> new E911());
    }

    static Service serviceOf(CloudState s, String userId) {
        return of(s).services.computeIfAbsent(userId, k -> new Service());
    }

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/vas/v8/e911/users/state", (c, s) -> Call.ok(state(s, CloudStorageApi.session(c, s))));
        r.put("/vas/v8/e911/noonlight/getAuthorizeUrl", (c, s) -> {
            String userId = running(s, CloudStorageApi.session(c, s));
            String nonce = CloudState.secret(8);
            of(s).authorizations.put(nonce, userId);
            return Call.ok(CloudState.obj("authorizeUrl", s.baseUrl + "/noonlight/authorize?state=" + nonce));
        });
        r.put("/noonlight/authorize", E911Api::authorize);
        r.put("/vas/v8/e911/noonlight/alarms", E911Api::alarm);
        r.put("/users/address/add", (c, s) -> {
            String userId = signed(c, s, "userid", "seq", "timestamp", "line1", "line2", "city", "state", "zip");
            Address a = new Address();
            a.id = of(s).nextAddress++;
            a.userId = userId;
            fill(c, a);
            of(s).addresses.add(a);
            return Call.ok(json(a));
        });
        r.put("/users/address/query", (c, s) -> {
            String userId = signed(c, s, "userid", "seq", "timestamp");
            JsonArray list = new JsonArray();
            addressesOf(s, userId).forEach(a -> list.add(json(a)));
            return Call.ok(list);
        });
        r.put("/users/address/update", (c, s) -> {
            fill(c, address(s, signed(c, s, "userid", "seq", "timestamp", "addressId", "line1", "line2", "city",
                    "state", "zip"), c));
            return Call.ok(new com.google.gson.JsonPrimitive("ok"));
        });
        r.put("/users/address/delete", (c, s) -> {
            of(s).addresses.remove(address(s, signed(c, s, "userid", "seq", "timestamp", "addressId"), c));
            return Call.ok(new com.google.gson.JsonPrimitive("ok"));
        });
        r.put("/users/address/devices", E911Api::devices);
        r.put("/vas/v8/e911/place/autocomplete/json", E911Api::autocomplete);
        r.put("/vas/v8/e911/place/nearbysearch/json", E911Api::nearby);
        r.put("/vas/v8/e911/place/details/json", E911Api::details);
    }

    /** The user of a call signed with the session token over these keys in this order ("null" for one not sent). */
    static String signed(Call c, CloudState s, String... keys) {
        List<String> pairs = new ArrayList<>();
        for (String k : keys) {
            pairs.add(k + "=" + c.opt(k));
        }
        String sent = c.opt("hmac", "").replace(' ', '+');
        for (CloudState.Session x : s.sessions()) {
            if (sent.equals(Call.hmacSha1(x.token, String.join("&", pairs)))) {
                return x.userId;
            }
        }
        throw new Call.Fail(20202, "token invalid or signature mismatch");
    }

    private static List<Address> addressesOf(CloudState s, String userId) {
        List<Address> list = new ArrayList<>();
        of(s).addresses.stream().filter(a -> a.userId.equals(userId)).forEach(list::add);
        return list;
    }

    private static Address address(CloudState s, String userId, Call c) {
        String id = c.need("addressId");
        for (Address a : addressesOf(s, userId)) {
            if (String.valueOf(a.id).equals(id)) {
                return a;
            }
        }
        throw new Call.Fail(40404, "no such address");
    }

    private static void fill(Call c, Address a) {
        a.line1 = c.need("line1");
        a.line2 = c.opt("line2", "");
        a.city = c.need("city");
        a.state = c.need("state");
        a.zip = c.need("zip");
        if (!a.zip.matches("\\d{5}") || !a.state.matches("[A-Z]{2}")) {
            throw new Call.Fail(40000, "a US address needs a 5-digit zip and a 2-letter state");
        }
    }

    private static JsonObject json(Address a) {
        return CloudState.obj("addressId", a.id, "line1", a.line1, "line2", a.line2, "city", a.city, "state", a.state,
                "zip", a.zip);
    }

    /** 0 Noonlight not authorized yet, 1 no camera at any address yet, 2 set up. */
    private static JsonObject state(CloudState s, String userId) {
        Service x = serviceOf(s, userId);
        if (x.state == 20 && System.currentTimeMillis() >= x.end) {
            x.state = 30;
        }
        int progress = !x.authorized ? 0 : addressesOf(s, userId).stream().anyMatch(a -> !a.uids.isEmpty()) ? 2 : 1;
        return CloudState.obj("progress", progress, "service",
                CloudState.obj("startTime", x.start, "endTime", x.end, "state", x.state),
                "noonlight", CloudState.obj("phone", x.phone));
    }

    private static String running(CloudState s, String userId) {
        state(s, userId);
        if (serviceOf(s, userId).state != 20) {
            throw new Call.Fail(60501, "no E911 service");
        }
        return userId;
    }

    /** The user authorizes Noonlight on its page (with the phone Noonlight calls back). */
    static Object authorize(Call c, CloudState s) {
        String userId = of(s).authorizations.remove(c.need("state"));
        if (userId == null) {
            return new CloudStandIn.Raw("text/html;charset=utf-8",
                    "<html><title>noonlight</title><body>authorization expired</body></html>"
                            .getBytes(StandardCharsets.UTF_8));
        }
        Service x = serviceOf(s, userId);
        x.authorized = true;
        x.phone = c.opt("phone", "");
        return new CloudStandIn.Raw("text/html;charset=utf-8",
                "<html><title>noonlight</title><body>authorized</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    static Object devices(Call c, CloudState s) {
        if (c.is("GET")) {
            String userId = signed(c, s, "userid", "seq", "timestamp");
            JsonArray list = new JsonArray();
            for (Address a : addressesOf(s, userId)) {
                JsonArray uids = new JsonArray();
                a.uids.forEach(u -> uids.add(CloudState.obj("uid", u, "selected", true)));
                list.add(CloudState.obj("addressId", a.id, "devices", uids));
            }
            return Call.ok(list);
        }
        String userId = signed(c, s, "userid", "seq", "timestamp", "addressId", "deleteUids", "insertUids");
        Address a = address(s, userId, c);
        for (String uid : c.opt("insertUids", "").split(",")) {
            if (!uid.isEmpty()) {
                s.ownedBy(userId, uid);
                for (Address other : addressesOf(s, userId)) {
                    if (other != a && other.uids.contains(uid)) {
                        throw new Call.Fail(40409, "camera already at another address");
                    }
                }
            }
        }
        for (String uid : c.opt("deleteUids", "").split(",")) {
            a.uids.remove(uid);
        }
        for (String uid : c.opt("insertUids", "").split(",")) {
            if (!uid.isEmpty()) {
                a.uids.add(uid);
            }
        }
        return Call.ok(new com.google.gson.JsonPrimitive("ok"));
    }

    static Object alarm(Call c, CloudState s) {
        String userId = running(s, CloudStorageApi.session(c, s));
        if (!serviceOf(s, userId).authorized) {
            throw new Call.Fail(60502, "Noonlight not authorized");
        }
        Address a = address(s, userId, c);
        String uid = s.deviceOf(userId, c.need("uid")).uid;
        if (!a.uids.contains(uid)) {
            throw new Call.Fail(60503, "camera not at this address");
        }
        of(s).alarms.add(CloudState.obj("uid", uid, "addressId", a.id, "line1", a.line1, "city", a.city, "state",
                a.state, "zip", a.zip, "phone", serviceOf(s, userId).phone, "time", System.currentTimeMillis()));
        return Call.ok(new com.google.gson.JsonPrimitive("ok"));
    }

    static Object autocomplete(Call c, CloudState s) {
        CloudStorageApi.session(c, s);
        String input = c.opt("input", "").toLowerCase();
        JsonArray list = new JsonArray();
        for (Place p : of(s).places) {
            String text = p.name + ", " + p.line1 + ", " + p.city + ", " + p.state + " " + p.zip;
            if (!input.isEmpty() && text.toLowerCase().contains(input)) {
                list.add(CloudState.obj("place_id", p.id, "description", text));
            }
        }
        return CloudState.obj("predictions", list, "status", list.size() == 0 ? "ZERO_RESULTS" : "OK");
    }

    /** The places within radius metres of location ("lat,lng"). */
    static Object nearby(Call c, CloudState s) {
        CloudStorageApi.session(c, s);
        String[] at = c.need("location").split(",");
        double lat = Double.parseDouble(at[0].trim());
        double lng = Double.parseDouble(at[1].trim());
        double radius = Double.parseDouble(c.opt("radius", "1000"));
        JsonArray list = new JsonArray();
        for (Place p : of(s).places) {
            double dLat = Math.toRadians(p.lat - lat);
            double dLng = Math.toRadians(p.lng - lng) * Math.cos(Math.toRadians(lat));
            if (6371000 * Math.sqrt(dLat * dLat + dLng * dLng) <= radius) {
                list.add(CloudState.obj("name", p.name, "place_id", p.id));
            }
        }
        return CloudState.obj("results", list);
    }

    static Object details(Call c, CloudState s) {
        CloudStorageApi.session(c, s);
        for (Place p : of(s).places) {
            if (p.id.equals(c.need("placeid"))) {
                String[] number = p.line1.split(" ", 2);
                JsonArray parts = new JsonArray();
                parts.add(component(number[0], "street_number"));
                parts.add(component(number.length > 1 ? number[1] : "", "route"));
                parts.add(component(p.city, "locality"));
                parts.add(component(p.state, "administrative_area_level_1"));
                parts.add(component(p.zip, "postal_code"));
                return CloudState.obj("result", CloudState.obj("address_components", parts), "status", "OK");
            }
        }
        return CloudState.obj("result", CloudState.obj("address_components", new JsonArray()), "status", "NOT_FOUND");
    }

    private static JsonObject component(String name, String type) {
        JsonArray types = new JsonArray();
        types.add(type);
        return CloudState.obj("long_name", name, "short_name", name, "types", types);
    }
}
