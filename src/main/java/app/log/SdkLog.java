/*
 * Static logging front end that sends each tagged message to a shared LogHandler when one is
 * present, and otherwise to Android Log at the matching level.
 */
package app.log;

import android.util.Log;

/**
 * 开发帮助类
 */
public class SdkLog {

    /**
     * Shared by all callers. While it is null, every call goes to android.util.Log.
     */
    private static LogHandler handler;

    public static void debug(String tag, String message) {
        if (handler == null) {
            Log.d(tag, message);
            return;
        }

        handler.debug(tag, message);
    }

    public static void error(String tag, String message) {
        if (handler == null) {
            Log.e(tag, message);
            return;
        }

        handler.error(tag, message);
    }

    public static void info(String tag, String message) {
        if (handler == null) {
            Log.i(tag, message);
            return;
        }

        handler.info(tag, message);
    }
}
