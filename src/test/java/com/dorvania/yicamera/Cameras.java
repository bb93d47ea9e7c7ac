package com.dorvania.yicamera;

import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.callback.CloudApi;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;

/** Test helper: a camera that pairs itself to the signed-in user with the bind key the app asks for. */
public final class Cameras {
    private Cameras() {
    }

    public static void bind(String uid, String did, String model) {
        AtomicReference<JSONObject> got = new AtomicReference<>();
        CloudApi.getBindKey(UserManager.getInstance().getUserInfo().getUserName()).subscribe(got::set);
        SignedIn.until(() -> got.get() != null);
        String key = got.get().optJSONObject("data").optString("bindkey");
        if (!TestAntsApplication.cloud.bindDevice(key, uid, did, model, "viewpass")) {
            throw new AssertionError("bind of " + uid + " refused");
        }
    }
}
