package com.syvolin.cloud.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Whether the app may draw over other apps (the float window the reward-ad pages need).
 */
object FloatWindowUtil {

    /**
     * Before Android M the permission is granted at install time.
     */
    @JvmStatic
    fun hasOverlayPermission(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }
}
