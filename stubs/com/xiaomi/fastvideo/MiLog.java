/*
 * Stand-in for the Xiaomi fastvideo library's log switch (com.xiaomi.fastvideo.MiLog).
 */
package com.xiaomi.fastvideo;

import android.util.Log;

public class MiLog {
    private static volatile boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    static void d(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }
}
