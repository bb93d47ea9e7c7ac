package com.syvolin.log

import com.syvolin.base.log.AppLogger

/**
 * The app's log under the name most of its files use; the work is AppLogger's.
 * Tagged calls (d/e/i/w) follow AppLogger's switch, which setDebug turns on or off.
 */
object AntsLog {

    @JvmStatic
    fun setDebug(debug: Boolean) {
        AppLogger.enabled = debug
    }

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        AppLogger.logDebugWithTag(tag, msg)
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        AppLogger.logErrorWithTag(tag, msg)
    }

    @JvmStatic
    fun i(tag: String?, msg: String?) {
        AppLogger.logInfoWithTag(tag, msg)
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        AppLogger.warnWithTag(tag, msg)
    }

    @JvmStatic
    fun D(msg: String?) {
        AppLogger.logDebug(msg)
    }

    @JvmStatic
    fun E(msg: String?) {
        AppLogger.logError(msg)
    }

    @JvmStatic
    fun I(msg: String?) {
        AppLogger.info(msg)
    }
}
