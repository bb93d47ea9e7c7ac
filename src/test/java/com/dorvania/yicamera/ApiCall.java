package com.dorvania.yicamera;

import com.dorvania.yicamera.api.SessionCallback;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;

/** Test helper: one call of the app's own API clients, waited for; answers the JSON (code -1 on a failure). */
public final class ApiCall {
    public interface Request {
        void send(SessionCallback callback);
    }

    private ApiCall() {
    }

    public static JSONObject of(Request request) {
        AtomicReference<JSONObject> out = new AtomicReference<>();
        request.send(new SessionCallback() {
            @Override
            public void handleFailure(int statusCode, String msg) {
                out.set(new JSONObject(java.util.Map.of("code", -1, "status", statusCode)));
            }

            @Override
            public void handleSuccess(int responseCode, JSONObject json) {
                out.set(json == null ? new JSONObject() : json);
            }
        });
        SignedIn.until(() -> out.get() != null);
        return out.get();
    }
}
