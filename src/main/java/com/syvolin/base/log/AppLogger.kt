package com.syvolin.base.log

import android.util.Log

class AppLogger {

    companion object Logger {

        private var enabled: Boolean = true

        private val TAG: String = "common Log"

        @JvmStatic
        fun logDebug(msg: String?) {
            Log.d(getLogTag(), msg)
        }

        @JvmStatic
        fun logError(msg: String?) {
            Log.e(getLogTag(), msg)
        }

        @JvmStatic
        fun logDebugNoTag(msg: String) {
            Log.d(getLogTag(), msg)
        }

        @JvmStatic
        fun logDebugWithTag(tag: String?, msg: String?) {
            // Only the WithTag methods check isLoggingEnabled; the others always log.
            if (!isLoggingEnabled()) return
            Log.d(tag, msg)
        }

        fun logErrorNoTag(msg: String) {
            Log.e("", msg)
        }

        @JvmStatic
        fun logErrorWithTag(tag: String?, msg: String?) {
            if (!isLoggingEnabled()) return
            Log.e(tag, msg)
        }

        @JvmStatic
        fun logInfoWithTag(tag: String?, msg: String?) {
            if (!isLoggingEnabled()) return
            Log.i(tag, msg)
        }

        fun isLoggingEnabled(): Boolean {
            return enabled
        }

        fun getLogTag(): String {
            return TAG
        }
    }
}
