package com.syvolin.base.log

import android.util.Log

class AppLogger {

    companion object Logger {

        @JvmStatic
        var enabled: Boolean = true

        private val TAG: String = "common Log"

        @JvmStatic
        fun logDebug(msg: String?) {
            Log.d(getLogTag(), msg.toString())
        }

        @JvmStatic
        fun logError(msg: String?) {
            Log.e(getLogTag(), msg.toString())
        }

        @JvmStatic
        fun logDebugNoTag(msg: String) {
            Log.d(getLogTag(), msg)
        }

        @JvmStatic
        fun logDebugWithTag(tag: String?, msg: String?) {
            // Only the WithTag methods check isLoggingEnabled; the others always log.
            if (!isLoggingEnabled()) return
            Log.d(tag, msg.toString())
        }

        fun logErrorNoTag(msg: String) {
            Log.e("", msg)
        }

        @JvmStatic
        fun logErrorWithTag(tag: String?, msg: String?) {
            if (!isLoggingEnabled()) return
            Log.e(tag, msg.toString())
        }

        @JvmStatic
        fun logInfoWithTag(tag: String?, msg: String?) {
            if (!isLoggingEnabled()) return
            Log.i(tag, msg.toString())
        }

        @JvmStatic
        fun warnWithTag(tag: String?, msg: String?) {
            if (!isLoggingEnabled()) return
            Log.w(tag, msg.toString())
        }

        @JvmStatic
        fun info(msg: String?) {
            Log.i(getLogTag(), msg.toString())
        }

        fun isLoggingEnabled(): Boolean {
            return enabled
        }

        fun getLogTag(): String {
            return TAG
        }
    }
}
