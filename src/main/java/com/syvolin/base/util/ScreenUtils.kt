/*
 * Static screen helpers for sizes, dp and px conversion, status-bar styling and a few device
 * checks, all reached through the companion. Sizes and conversions read the context's
 * DisplayMetrics. Status-bar styling runs through applyStatusBarStyle: it returns early unless
 * isStatusBarModeSupported, picks the first matching path (MIUI V6 to V8, Flyme, API 23 and later,
 * MIUI V9 on API 22 or lower), then gives the barTitle view a 20dp top padding. Vendor checks read
 * system properties by reflection on android.os.SystemProperties, or, before Android O, from
 * build.prop parsed once into buildProperties.
 */
package com.syvolin.base.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.syvolin.base.R
import com.syvolin.base.log.AppLogger
import java.io.File
import java.io.FileInputStream
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Locale
import java.util.Properties
import kotlin.math.roundToInt

class ScreenUtils {

    companion object {

        /**
         * Shared cache of the parsed build.prop; once it is non-null, loadBuildProp never reads
         * the file again.
         */
        var buildProperties : Properties? = null

        /**
         * The Properties object is assigned before the file is read, so a failed read leaves an
         * empty cache, which later lookups answer with their defaults; this never returns null.
         */
        private fun loadBuildProp(): Properties? {
            try {
                if (buildProperties == null){
                    buildProperties = Properties()
                    FileInputStream(File(Environment.getRootDirectory(), "build.prop")).use { buildProperties?.load(it) }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return buildProperties
        }

        /**
         * Calls the hidden static SystemProperties.get(key, default) by reflection, so the
         * receiver passed to invoke is ignored; any failure yields defaultValue.
         */
        private fun getSystemProperty(key: String, defaultValue: String): String {
            return try {
                val clz = Class.forName("android.os.SystemProperties")
                val getMethod = clz.getMethod("get", String::class.java, String::class.java)
                getMethod.invoke(clz, key, defaultValue) as String
            } catch (e: Exception) {
                defaultValue
            }
        }

        /**
         * 获取屏幕的长边
         */
        @JvmStatic
        fun getScreenLongSide(context: Context): Int {
            // For example, 1080x2340 gives 2340 in portrait and landscape alike.
            val displayMetrics = context.resources.displayMetrics
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            return if (width > height) width else height
        }

        /**
         * 获取屏幕的短边
         */
        @JvmStatic
        fun getScreenShortSide(context: Context): Int {
            // For example, 1080x2340 gives 1080 in either orientation.
            val displayMetrics = context.resources.displayMetrics
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            return if (width > height) height else width
        }

        /**
         * Only exact version names match, so "V9" or "V10" return false.
         */
        private fun isMiuiV6To8(): Boolean {
            val miuiVersionName = getMiuiVersionName()
            return !TextUtils.isEmpty(miuiVersionName)
                    && ("V6" == miuiVersionName || "V7" == miuiVersionName || "V8" == miuiVersionName)
        }

        /**
         * Needs "flyme" anywhere in the display id, ignoring case, and a case-insensitive string
         * comparison above "flyme 4.0": "Flyme 5.1" passes because '5' sorts after '4', while
         * "Flyme 4.0" itself fails.
         */
        private fun isMeizu(): Boolean {
            val displayId = getSystemProperty("ro.build.display.id", "")
            if (!TextUtils.isEmpty(displayId)
                && displayId.lowercase(Locale.getDefault()).contains("flyme")
                && displayId.compareTo("flyme 4.0", ignoreCase = true) > 0
            ) {
                return true
            }
            return false
        }


        /**
         * Empty when the property is absent; before Android O it reads the cached build.prop, and
         * on O and later it reads the live system property.
         */
        fun getMiuiVersionName(): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemProperty("ro.miui.ui.version.name", "")
            } else {
                loadBuildProp()!!.getProperty("ro.miui.ui.version.name", "")
            }
        }

        /**
         * 对小米手机进行特殊处理
         *
         * @param activity      Activity
         * @param isDarkMode 是否开启亮色模式
         * @return true is success
         */
        private fun setMiuiStatusBarDarkMode(activity: Activity, isDarkMode: Boolean): Boolean {
            // The window's runtime class is used, so setExtraFlags is looked up on the concrete
            // window implementation.
            val clazz = activity.window.javaClass
            // Returns false when the MIUI layout-params class, its flag fields or setExtraFlags
            // cannot be reached by reflection.
            return try {
                val clazzLayoutParams: Class<*> = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val transparentFlag: Int = clazzLayoutParams.getField("EXTRA_FLAG_STATUS_BAR_TRANSPARENT").getInt(clazzLayoutParams)
                val darkModeFlag: Int = clazzLayoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(clazzLayoutParams)
                val extraFlagField: Method = clazz.getMethod(
                    "setExtraFlags",
                    Int::class.java, Int::class.java
                )
                if (isDarkMode) {
                    val flags = darkModeFlag or transparentFlag
                    extraFlagField.invoke(
                        activity.window,
                        flags,
                        flags
                    ) //状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(
                        activity.window,
                        transparentFlag,
                        transparentFlag
                    ) //状态栏透明
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        @JvmStatic
        fun setStatusBarColorBlack(activity: Activity){
            // The status bar colour setter exists only from Lollipop on; older releases are left
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = activity.window
                window.statusBarColor = activity.resources.getColor(android.R.color.black)
            }
        }

        /**
         * 对魅族手机进行特殊处理
         *
         * @param activity      Activity
         * @param isDarkMode 是否开启亮色模式
         * @return true is success
         */
        private fun setMeizuStatusBarDarkIcon(activity: Activity, isDarkMode: Boolean): Boolean {
            // Window flags are changed before the reflective step, so they stay changed even when
            // that step fails and false is returned.
            var result = false
            val window: Window = activity.window
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                val decorView = window.decorView
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            try {
                val lp: WindowManager.LayoutParams = activity.getWindow().getAttributes()
                val darkFlag: Field = WindowManager.LayoutParams::class.java
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags: Field = WindowManager.LayoutParams::class.java
                    .getDeclaredField("meizuFlags")
                darkFlag.setAccessible(true)
                meizuFlags.setAccessible(true)
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                // Sets or clears the single dark-icon bit: with value 0b0100 and bit 0b0001, dark
                // gives 0b0101 and light gives 0b0100.
                if (isDarkMode) {
                    value = value or bit
                } else {
                    value = value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                // The copy changed through reflection takes effect only once it is assigned back
                // to the window.
                activity.getWindow().setAttributes(lp)
                result = true
            } catch (ignored: Exception) {
            }
            return result
        }

        fun isStatusBarModeSupported(): Boolean {
            // isMiuiV9 also requires API 22 or lower, so it only widens support where the API
            // check fails.
            return isMiuiV6To8() || isMeizu() || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 || isMiuiV9()
        }

        /**
         * 设置 Activity 状态栏的样式
         */
        @JvmStatic
        fun setStatusBarDarkMode(activity: Activity, isDarkMode: Boolean) {
            applyStatusBarStyle(activity, null, isDarkMode)
        }



        /**
         * 设置 Fragment 状态栏的样式
         */
        @JvmStatic
        fun setFragmentStatusBarDarkMode(fragment: Fragment, isDarkMode: Boolean) {
            // Call only while the fragment is attached and has a view; either !! throws otherwise.
            val view = fragment.view!!.findViewById<View>(R.id.barTitle)
            val activity = fragment.activity!!
            applyStatusBarStyle(activity, view, isDarkMode)
        }

        /**
         * 通用方法:应用状态栏样式
         */
        private fun applyStatusBarStyle(activity: Activity, view: View?, isDarkMode: Boolean) {
            if (!isStatusBarModeSupported()) {
                return
            }

            // 处理不同厂商的状态栏样式
            when {
                // Every condition in isStatusBarModeSupported has a matching branch here, so past
                // the early return one branch always runs.
                isMiuiV6To8() -> setMiuiStatusBarDarkMode(activity, isDarkMode)
                isMeizu() -> setMeizuStatusBarDarkIcon(activity, isDarkMode)
                Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 -> activity.window.apply {
                    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

                    if (isDarkMode) {
                        val decorView = activity.window.decorView
                        // Assigning systemUiVisibility replaces all earlier flags rather than
                        // adding to them; LIGHT_STATUS_BAR gives dark icons on a light bar.
                        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    } else {
                        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    statusBarColor = Color.TRANSPARENT
                }
                isMiuiV9() -> setMiuiStatusBarDarkMode(activity, isDarkMode)
            }

            // 统一设置状态栏高度适配
            try {
                // A passed view wins over looking up barTitle in the activity; a missing view is
                // skipped silently.
                val targetView  = view ?: activity.findViewById<View>(R.id.barTitle)
                targetView?.let {
                    // The top padding is set, not added, so repeated calls keep it at 20dp; at
                    // density 3.0 that is 60px.
                    targetView.setPadding(
                        targetView.paddingLeft,
                        dpToPxInt(20f, activity),
                        targetView.paddingRight,
                        targetView.paddingBottom
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        private fun isMiuiV9(): Boolean {
            val miuiVersionName = getMiuiVersionName()
            return !TextUtils.isEmpty(miuiVersionName) && "V9" == miuiVersionName && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
        }

        /**
         * dp 转 px（与屏幕密度有关）
         */
        @JvmStatic
        fun dpToPxInt(dp: Float, context: Context): Int {
            // Rounds to the nearest pixel: 1.5dp at density 1.5 gives 2.25, which becomes 2.
            return (dp * getDensity(context)).roundToInt()
        }

        /**
         * 获得设备密度比例
         */
        fun getDensity(context: Context): Float {
            val displayMetrics = context.resources.displayMetrics
            return displayMetrics.density
        }

        @JvmStatic
        fun pxToDp(pxValue: Float, context: Context): Float {
            // Unrounded: 100px at density 3.0 gives about 33.33dp.
            return (pxValue / getDensity(context))
        }

        @JvmStatic
        fun dpToPx(context: Context, dpValue: Float): Float {
            // The unrounded Float counterpart of dpToPxInt.
            return dpValue * context.resources.displayMetrics.density
        }

        fun getNavigationBarHeight(activity: Activity): Int {
            // Returns the display's full real height in pixels from getRealMetrics, including
            // system bars, or 0 when the reflective call fails.
            val display: Display = activity.windowManager.defaultDisplay
            val useableDisplayMetrics = DisplayMetrics()
            var useableHeight = 0
            try {
                val clazz = Class.forName("android.view.Display")
                val method: Method = clazz.getMethod(
                    "getRealMetrics",
                    DisplayMetrics::class.java
                )
                method.invoke(display, useableDisplayMetrics)
                useableHeight = useableDisplayMetrics.heightPixels
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return useableHeight
        }

        @JvmStatic
        fun updateNavigationBarHeight(activity: Activity){
            val rect = Rect()
            activity.window.decorView.getWindowVisibleDisplayFrame(rect)

            // Real height minus the visible frame's bottom is the number of pixels hidden below
            // the content, for example 2340 − 2214 = 126. If getRealMetrics failed, the result is
            // negative.
            setNavigationBarHeight(getNavigationBarHeight(activity) - rect.bottom)
        }

        fun setNavigationBarHeight(height: Int){

        }


        /** This companion under the names some callers reach it by (ScreenUtils.helper.x, ScreenUtils.instance.x). */
        @JvmField
        val helper: Companion = this

        @JvmField
        val instance: Companion = this

        @JvmStatic
        fun dpToPx(dp: Float, context: Context): Float {
            return dpToPx(context, dp)
        }

        @JvmStatic
        fun dp2px(dp: Float, context: Context): Int {
            return dpToPxInt(dp, context)
        }

        /** px to dp, rounded to the nearest whole dp. */
        @JvmStatic
        fun pxToDip(px: Int, context: Context): Int {
            // For example, 100px at density 3.0 gives 33.33, which rounds to 33.
            return pxToDp(px.toFloat(), context).roundToInt()
        }

        /** The portrait width, the screen's short side, in either orientation (as the app's ScreenUtils.screenWidth). */
        @JvmStatic
        fun getScreenWidth(context: Context): Int {
            return getScreenShortSide(context)
        }

        /** The portrait height, the screen's long side, in either orientation (as the app's ScreenUtils.screenHeight). */
        @JvmStatic
        fun getScreenHeight(context: Context): Int {
            return getScreenLongSide(context)
        }

        /** True when the device's built-in display declares a cutout (a notch). */
        @JvmStatic
        fun hasNotch(): Boolean {
            val res = android.content.res.Resources.getSystem()
            // getIdentifier returns 0 when the framework has no such resource, and that check
            // short-circuits before getString is called.
            val id = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android")
            return id != 0 && !TextUtils.isEmpty(res.getString(id))
        }

        /** Whether content may draw under a transparent status bar (Android 4.4 and later). */
        fun isImmersiveSupported(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        }

        /** A bar drawn under a transparent status bar keeps its top padding. */
        @JvmStatic
        fun needsStatusBarPadding(): Boolean = isImmersiveSupported()

        /**
         * 是否为三星 G97 系列机型
         */
        @JvmStatic
        fun isSamsungG97() : Boolean{
            // Both checks are case-insensitive substring matches under the default locale:
            // "SM-G973F" from brand "samsung" returns true. Model and brand are logged at error
            // level on every call.
            val model = Build.MODEL
            val brand = Build.BRAND
            AppLogger.error("model = $model brand = $brand")
            if (model.lowercase(Locale.getDefault()).contains("g97") && brand.lowercase(Locale.getDefault()).contains("samsung")) {
                return true
            }
            return false
        }
    }

}
