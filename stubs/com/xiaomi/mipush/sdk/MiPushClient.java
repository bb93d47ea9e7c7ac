// Stand-in for the Xiaomi push SDK's MiPushClient (no registry serves the SDK). Registration gives
// the device a local registration id; aliases and user accounts are kept per device; each command
// reports its result to the app's PushMessageReceiver. Nothing leaves the device.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.List;
import java.util.UUID;

public class MiPushClient {
    private static final String COMMAND_REGISTER = "register";
    private static final String COMMAND_UNREGISTER = "unregister";
    private static final String COMMAND_SET_ALIAS = "set-alias";
    private static final String COMMAND_UNSET_ALIAS = "unset-alias";
    private static final String COMMAND_SET_ACCOUNT = "set-account";
    private static final String COMMAND_UNSET_ACCOUNT = "unset-account";

    /**
     * Unlike the SDK, which gets the id from the push service, this makes it on the device, keeps
     * it until unregisterPush or another appId, ignores appKey and always reports result code 0.
     */
    public static void registerPush(Context context, String appId, String appKey, PushConfiguration configuration) {
        String regId = MiPushStandIn.prefs(context).getString(MiPushStandIn.KEY_REG_ID, null);
        if (regId == null || !appId.equals(MiPushStandIn.prefs(context).getString(MiPushStandIn.KEY_APP_ID, null))) {
            regId = UUID.randomUUID().toString().replace("-", "");
        }
        MiPushStandIn.prefs(context).edit()
                .putString(MiPushStandIn.KEY_APP_ID, appId)
                .putString(MiPushStandIn.KEY_REG_ID, regId)
                .putBoolean(MiPushStandIn.KEY_FCM_SWITCH, configuration != null && configuration.getOpenFCMPush())
                .apply();
        MiPushStandIn.reportCommand(context, COMMAND_REGISTER, 0, regId);
    }

    public static void unregisterPush(Context context) {
        MiPushStandIn.prefs(context).edit()
                .remove(MiPushStandIn.KEY_REG_ID)
                .remove(MiPushStandIn.KEY_FCM_SWITCH)
                .apply();
        MiPushStandIn.reportCommand(context, COMMAND_UNREGISTER, 0);
    }

    /** Null until registerPush has given this device a registration id. */
    public static String getRegId(Context context) {
        return MiPushStandIn.prefs(context).getString(MiPushStandIn.KEY_REG_ID, null);
    }

    /**
     * Unlike the SDK, whose commands can fail, alias and account commands here always report
     * result code 0.
     */
    public static void setAlias(Context context, String alias, String category) {
        MiPushStandIn.change(context, MiPushStandIn.KEY_ALIAS, alias, true);
        MiPushStandIn.reportCommand(context, COMMAND_SET_ALIAS, 0, alias, category);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        MiPushStandIn.change(context, MiPushStandIn.KEY_ALIAS, alias, false);
        MiPushStandIn.reportCommand(context, COMMAND_UNSET_ALIAS, 0, alias, category);
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        MiPushStandIn.change(context, MiPushStandIn.KEY_ACCOUNT, userAccount, true);
        MiPushStandIn.reportCommand(context, COMMAND_SET_ACCOUNT, 0, userAccount, category);
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        MiPushStandIn.change(context, MiPushStandIn.KEY_ACCOUNT, userAccount, false);
        MiPushStandIn.reportCommand(context, COMMAND_UNSET_ACCOUNT, 0, userAccount, category);
    }

    public static List<String> getAllAlias(Context context) {
        return MiPushStandIn.list(context, MiPushStandIn.KEY_ALIAS);
    }

    public static List<String> getAllUserAccount(Context context) {
        return MiPushStandIn.list(context, MiPushStandIn.KEY_ACCOUNT);
    }
}
