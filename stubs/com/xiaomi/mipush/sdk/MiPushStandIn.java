// Stand-in state for the Xiaomi push SDK (com.xiaomi.mipush.sdk), which no registry serves: this
// package's classes keep the registration, aliases, user accounts and the FCM token here, in the
// app's own preferences, and hand results and messages to the app's PushMessageReceiver by a
// broadcast inside the app, as the push service would.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class MiPushStandIn {
    static final String PREFS = "mipush_standin";
    static final String KEY_REG_ID = "reg_id";
    static final String KEY_APP_ID = "app_id";
    static final String KEY_ALIAS = "alias";
    static final String KEY_ACCOUNT = "account";
    static final String KEY_FCM_SWITCH = "fcm_switch";
    static final String KEY_FCM_TOKEN = "fcm_token";
    static final String KEY_FCM_DELETED = "fcm_deleted";

    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    static final String EXTRA_MESSAGE = "mipush_message";
    static final String EXTRA_COMMAND = "mipush_command";

    static volatile Context appContext;

    private MiPushStandIn() {
    }

    static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appContext = app;
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static List<String> list(Context context, String key) {
        List<String> values = new ArrayList<>(prefs(context).getStringSet(key, Collections.<String>emptySet()));
        Collections.sort(values);
        return values;
    }

    static void change(Context context, String key, String value, boolean add) {
        Set<String> values = new HashSet<>(prefs(context).getStringSet(key, Collections.<String>emptySet()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        prefs(context).edit().putStringSet(key, values).apply();
    }

    /** Hands a command result to the app's receiver, as the push service reports each command. */
    static void reportCommand(Context context, String command, long resultCode, String... arguments) {
        List<String> args = new ArrayList<>();
        for (String argument : arguments) {
            args.add(argument);
        }
        send(context, ACTION_RECEIVE_MESSAGE, EXTRA_COMMAND, new MiPushCommandMessage(command, args, resultCode));
    }

    static void send(Context context, String action, String key, Serializable message) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Intent intent = new Intent(action);
        intent.setPackage(app.getPackageName());
        intent.putExtra(key, message);
        app.sendBroadcast(intent);
    }
}
