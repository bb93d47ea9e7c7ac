// Stand-in for the Xiaomi push SDK's FCMPushHelper (no registry serves the SDK): the bridge that
// takes FCM tokens and messages into the Xiaomi push client. Messages that come through FCM are
// handed to the app's PushMessageReceiver as Xiaomi push messages.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.Map;

public class FCMPushHelper {

    /** Open once registerPush was called with a configuration that opens FCM push. */
    public static boolean isFCMSwitchOpen(Context context) {
        return MiPushStandIn.prefs(context).getBoolean(MiPushStandIn.KEY_FCM_SWITCH, false);
    }

    public static void uploadToken(Context context, String token) {
        MiPushStandIn.prefs(context).edit().putString(MiPushStandIn.KEY_FCM_TOKEN, token).apply();
    }

    /** A notification message that FCM delivered while the app was in the foreground. */
    public static void notifyFCMNotificationCome(Context context, Map<String, String> data) {
        MiPushMessage message = fromData(data);
        message.setPassThrough(0);
        MiPushStandIn.send(context, MiPushStandIn.ACTION_MESSAGE_ARRIVED, MiPushStandIn.EXTRA_MESSAGE, message);
    }

    /** A data-only FCM message: passed through to the app. */
    public static void notifyFCMPassThoughMessageCome(Context context, Map<String, String> data) {
        MiPushMessage message = fromData(data);
        message.setPassThrough(1);
        MiPushStandIn.send(context, MiPushStandIn.ACTION_RECEIVE_MESSAGE, MiPushStandIn.EXTRA_MESSAGE, message);
    }

    /** FCM dropped pending messages; counted for the push client. */
    public static void reportFCMMessageDelete() {
        Context context = MiPushStandIn.appContext;
        if (context != null) {
            int deleted = MiPushStandIn.prefs(context).getInt(MiPushStandIn.KEY_FCM_DELETED, 0);
            MiPushStandIn.prefs(context).edit().putInt(MiPushStandIn.KEY_FCM_DELETED, deleted + 1).apply();
        }
    }

    private static MiPushMessage fromData(Map<String, String> data) {
        MiPushMessage message = new MiPushMessage();
        message.setExtra(data);
        if (data != null) {
            message.setMessageId(data.get("message_id"));
            message.setTitle(data.get("title"));
            message.setDescription(data.get("description"));
            message.setContent(data.get("content"));
        }
        return message;
    }
}
