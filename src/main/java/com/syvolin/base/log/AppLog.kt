package com.syvolin.base.log

/**
 * Another name some files use for the app's log; every call goes to AppLogger.
 */
object AppLog {

    @JvmStatic
    fun d(tag: String?, msg: String?) = AppLogger.logDebugWithTag(tag, msg)

    @JvmStatic
    fun debug(msg: String?) = AppLogger.logDebug(msg)

    @JvmStatic
    fun debug(tag: String?, msg: String?) = AppLogger.logDebugWithTag(tag, msg)

    @JvmStatic
    fun error(msg: String?) = AppLogger.logError(msg)

    @JvmStatic
    fun info(msg: String?) = AppLogger.info(msg)

    @JvmStatic
    fun info(tag: String?, msg: String?) = AppLogger.logInfoWithTag(tag, msg)
}
