/*
 * Static logging facade over android.util.Log, callable from Java through @JvmStatic. Methods
 * taking an explicit tag check the enabled flag first and return silently when it is false, while
 * the untagged ones log under one fixed tag regardless of the flag. The many short aliases forward
 * to one of these, so they inherit that behaviour.
 */
package com.syvolin.base.log

import android.util.Log

class AppLogger {

    companion object Logger {

        /**
         * Consulted only by the tagged methods; setting it false silences them and leaves untagged
         * calls running.
         */
        @JvmStatic
        var enabled: Boolean = true

        private val TAG: String = "common Log"

        @JvmStatic
        fun logDebug(msg: String?) {
            // msg.toString() turns a null message into the text "null" rather than passing null to
            // Log.
            Log.d(getLogTag(), msg.toString())
        }

        @JvmStatic
        fun logError(msg: String?) {
            Log.e(getLogTag(), msg.toString())
        }

        @JvmStatic
        fun logDebugNoTag(msg: String) {
            // Takes a non-null String, so it is passed to Log without conversion.
            Log.d(getLogTag(), msg)
        }

        @JvmStatic
        fun logDebugWithTag(tag: String?, msg: String?) {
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

        // The same calls under the other names the app's files use.
        @JvmStatic
        fun debug(msg: String?) = logDebug(msg)

        /**
         * Overloads split by arity: two-argument forms go through the tagged, flag-checked path,
         * while one-argument forms do not.
         */
        @JvmStatic
        fun debug(tag: String?, msg: String?) = logDebugWithTag(tag, msg)

        @JvmStatic
        fun d(tag: String?, msg: String?) = logDebugWithTag(tag, msg)

        /**
         * Forwards to logDebug, so it logs under the fixed tag and ignores enabled.
         */
        @JvmStatic
        fun debugNoTag(msg: String?) = logDebug(msg)

        @JvmStatic
        fun debugWithTag(tag: String?, msg: String?) = logDebugWithTag(tag, msg)

        @JvmStatic
        fun log(msg: String?) = logDebug(msg)

        @JvmStatic
        fun log(tag: String?, msg: String?) = logDebugWithTag(tag, msg)

        @JvmStatic
        fun logWithTag(tag: String?, msg: String?) = logDebugWithTag(tag, msg)

        @JvmStatic
        fun error(msg: String?) = logError(msg)

        @JvmStatic
        fun error(tag: String?, msg: String?) = logErrorWithTag(tag, msg)

        @JvmStatic
        fun e(msg: String?) = logError(msg)

        @JvmStatic
        fun e(tag: String?, msg: String?) = logErrorWithTag(tag, msg)

        @JvmStatic
        fun errorWithTag(tag: String?, msg: String?) = logErrorWithTag(tag, msg)

        @JvmStatic
        fun info(tag: String?, msg: String?) = logInfoWithTag(tag, msg)

        @JvmStatic
        fun infoWithTag(tag: String?, msg: String?) = logInfoWithTag(tag, msg)

        /**
         * Unlike warnWithTag, this logs even when enabled is false.
         */
        @JvmStatic
        fun warn(msg: String?) {
            Log.w(getLogTag(), msg.toString())
        }

        fun isLoggingEnabled(): Boolean {
            return enabled
        }

        fun getLogTag(): String {
            return TAG
        }
    }
}
