// Stand-in for FCMPushManager of the Xiaomi push SDK's FCM module (no registry serves it): on
// logout the app unregisters from FCM push, which drops the FCM token that the Xiaomi push client
// keeps (the same preferences as the com.xiaomi.mipush.sdk stand-in).
package com.xiaomi.assemble.control;

import android.content.Context;

public class FCMPushManager {
    private final Context context;

    private FCMPushManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static FCMPushManager newInstance(Context context) {
        return new FCMPushManager(context);
    }

    public void unregister() {
        context.getSharedPreferences("mipush_standin", Context.MODE_PRIVATE).edit().remove("fcm_token").apply();
    }
}
