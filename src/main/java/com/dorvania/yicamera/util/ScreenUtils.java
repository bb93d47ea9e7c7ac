/*
 * Holds the app's display metrics in static fields and uses them to convert dp and sp to pixels.
 * It also measures the screen, status bar and navigation bar heights and sets the status bar
 * style. Vendor checks read system properties through the hidden SystemProperties class on API 26
 * and later, and from a cached build.prop in the system root directory before that.
 * applyStatusBarStyle takes one path in a fixed order: MIUI V6 to V8, then Flyme, then stock API
 * 23 and later, then MIUI V9. getScreenHeight subtracts navigationBarHeight, so
 * updateNavigationBarHeight has to run first.
 */
package com.dorvania.yicamera.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorvania.yicamera.R;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

public class ScreenUtils {

    /**
     * Scale factors and sizes that the conversion methods read; they stay 0 until assigned, and
     * until then every conversion yields 0.
     */
    public static float density;
    public static int screenWidth;
    public static int screenHeight;
    public static float scaledDensity;
    public static float fontScale;
    /**
     * Written by updateNavigationBarHeight and subtracted in getScreenHeight.
     */
    public static int navigationBarHeight;

    public static float dpToPxFloat(float dpValue) {
        // Unrounded; at density 2.75, 15 dp gives 41.25.
        return (dpValue * density);
    }

    public static void updateNavigationBarHeight(Activity activity) {
        Rect rect = new Rect();
        View decorView = activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(rect);
        // The full physical height minus the bottom of the visible frame, for example 2340 - 2214
        // = 126 px. If getRealScreenHeight fails it returns 0, and the result is negative.
        navigationBarHeight = getRealScreenHeight(activity) - rect.bottom;
    }

    public static int dpToPx(float dpValue) {
        // The cast truncates: 15 dp at density 2.75 is 41.25, returned as 41.
        return (int) (dpValue * density);
    }

    public static int getRealScreenHeight(Activity activity) {
        int height = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        Class<?> c;
        try {
            // getRealMetrics is called through reflection, and any failure leaves height at 0.
            c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            height = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    public static String getMiuiVersionName() {
        String name = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the property is read through getSystemProperty, and on older
            // versions from the build.prop file; a missing value gives an empty string either way.
            name = getSystemProperty("ro.miui.ui.version.name", "");
        } else {
            Properties prop = loadBuildProperties();
            if (prop != null) {
                name = prop.getProperty("ro.miui.ui.version.name", "");
            }
        }
        return name;
    }

    /**
     * Lazily loaded contents of build.prop, shared by getMiuiVersionName and isMiui.
     */
    private static Properties buildProperties;

    private static Properties loadBuildProperties() {
        FileInputStream in = null;
        try {
            // The object is assigned before loading, so if reading the file fails, an empty or
            // partly filled Properties stays cached and loading is never retried.
            if (buildProperties == null) {
                buildProperties = new Properties();
                in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
                buildProperties.load(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return buildProperties;
    }

    // 获取屏幕高度
    public static int getScreenHeight(Context ctx) {
        // Above API 17 this uses getRealSize, and below that Display.getHeight. Both results have
        // navigationBarHeight subtracted, which is 0 until updateNavigationBarHeight runs.
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        int height = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point point = new Point();
            defaultDisplay.getRealSize(point);
            AntsLog.D("getScreenHeight----point.y="+point.y);
            height = point.y - navigationBarHeight;
        } else {
            AntsLog.D("getScreenHeight----display.getHeight()="+defaultDisplay.getHeight());
            height = defaultDisplay.getHeight() - navigationBarHeight;
        }

        return height;
    }

    // 通过activity的窗口来获取状态栏高度
    public static int getStatusBarHeight(final Activity activity) {
        if (activity == null) {
            return dpToPx(24); // 没有值时,默认使用24dp作为状态栏高度
        }
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame starts below the status bar, so its top edge is taken as the bar's
        // height.
        return frame.top;
    }


    public static int getSystemStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            // Reads the status_bar_height resource id from the platform's internal dimension class
            // by reflection and resolves it to pixels; any failure falls back to 30 dp at the
            // current density.
            final Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            final Object object = clazz.newInstance();
            // The field is static, so the created instance only serves as the receiver; toString
            // and parseInt turn the Integer id into an int.
            String height = clazz.getField("status_bar_height").get(object).toString();

            int heightResId = Integer.parseInt(height);

            AntsLog.d("---------getStatusBarHeight2:x=", heightResId + "");

            statusBarHeight = context.getApplicationContext().getResources().getDimensionPixelSize(heightResId);

            AntsLog.d("---------getStatusBarHeight2:statusBarHeight", statusBarHeight + "");
        } catch (Exception e) {
            statusBarHeight = (int) (30 * density);
        }
        return statusBarHeight;
    }

    /**
     * 获取系统属性
     */
    private static String getSystemProperty(String key, String defaultValue) {
        // Calls the hidden android.os.SystemProperties.get through reflection; any failure,
        // including an unavailable class, returns defaultValue unchanged.
        String value = defaultValue;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            value = (String) get.invoke(clazz, key, defaultValue);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 是否是Flyme 4.0以上的魅族手机
     */
    private static boolean isFlyme() {
        String displayId = getSystemProperty("ro.build.display.id", "");
        // The comparison is lexicographic, not numeric: "Flyme 5.0" passes, while "Flyme 4.0"
        // itself compares equal and fails.
        return !TextUtils.isEmpty(displayId) && displayId.toLowerCase().contains("flyme") && displayId.compareToIgnoreCase("flyme 4.0") > 0;
    }

    public static boolean isHtc() {
        // Case-sensitive substring checks on manufacturer, brand and model; only the spellings
        // listed here match.
        return Build.MANUFACTURER.contains("HTC") || Build.BRAND.contains("Htc") || Build.BRAND.contains("htc")
                || Build.MODEL.contains("HTC");
    }

    public static boolean isHuawei() {
        return Build.MANUFACTURER.contains("HUAWEI") || Build.BRAND.contains("Huawei") || Build.MODEL.contains("HUAWEI");
    }

    public static boolean isHuaweiLegacy() {
        // True only for Huawei devices on API 22 or lower.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && isHuawei();
    }

    private static boolean isMiuiV9() {
        String miuiv = getMiuiVersionName();
        // Requires the exact name "V9" together with API 22 or lower.
        return !TextUtils.isEmpty(miuiv) && miuiv.equals("V9") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isMiui() {
        boolean isMiui = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isMiui = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name", "")) ||
                    !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.code", "")) ||
                    !TextUtils.isEmpty(getSystemProperty("ro.miui.internal.storage", ""));
        } else {
            Properties prop = loadBuildProperties();
            isMiui = prop != null && (prop.getProperty("ro.miui.ui.version.name", null) != null
                    || prop.getProperty("ro.miui.ui.version.code", null) != null
                    || prop.getProperty("ro.miui.internal.storage", null) != null);
        }
        return isMiui;
    }

    private static boolean isMiuiV6To8() {
        boolean isV6To8 = false;
        String version = getMiuiVersionName();
        if (!TextUtils.isEmpty(version)) {
            // Only the exact names V6, V7 and V8 count.
            if (version.equals("V6") || version.equals("V7") || version.equals("V8")) {
                isV6To8 = true;
            }
        }
        return isV6To8;
    }

    public static boolean isStatusBarModeSupported() {
        // True whenever at least one of the four style paths in applyStatusBarStyle can run.
        return isMiuiV6To8() || isFlyme() || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 || isMiuiV9();
    }

    private static void applyStatusBarStyle(Activity activity, View statusBarView, boolean isDark) {
        // Only the first matching branch runs, so a MIUI V6 to V8 or Flyme device never takes the
        // stock path, even on API 23 and later. The V9 branch is reached only at API 22 or lower,
        // because isMiuiV9 requires that.
        if (!isStatusBarModeSupported()) {
            return;
        }

        if (isMiuiV6To8()) {
            setMiuiStatusBarDarkMode(activity, isDark);
        } else if (isFlyme()) {
            setFlymeStatusBarIcon(activity, isDark);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (isDark) {
                // LIGHT_STATUS_BAR gives dark icons on a light bar, and LAYOUT_FULLSCREEN lets
                // content draw under the now transparent status bar.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }else if (isMiuiV9()) {
            setMiuiStatusBarDarkMode(activity, isDark);
        }

        // The 20 dp top padding is applied after any style branch, whether or not that branch
        // succeeded; without a given view it uses R.id.barTitle from the activity.
        try {
            if (statusBarView == null) {
                statusBarView = activity.findViewById(R.id.barTitle);
            }
            if (statusBarView != null) {
                statusBarView.setPadding(statusBarView.getPaddingLeft(), dpToPx(20), statusBarView.getPaddingRight(), statusBarView.getPaddingBottom());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置状态栏文字颜色及图标,兼容MIUI和Flyme
     */
    public static void setStatusBarMode(Activity activity, boolean isGrey) {
        // isGrey is passed on as isDark, so true selects dark status bar icons on every style
        // path.
        applyStatusBarStyle(activity, null, isGrey);
    }

    private static boolean setFlymeStatusBarIcon(Activity activity, boolean isIconWhite) {
        boolean result = false;
        Window window = activity.getWindow();

        // On API 21 and later the bar is made transparent with content drawn under it; earlier
        // versions fall back to a translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (activity != null) {
            try {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // Both Meizu fields are looked up by reflection. Where they don't exist, the empty
                // catch leaves result false. True sets the MEIZU_FLAG_DARK_STATUS_BAR_ICON bit in
                // meizuFlags, false clears it, and the changed params are written back to the
                // window.
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);

                if (isIconWhite) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                activity.getWindow().setAttributes(lp);
                result = true;
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * 通过MIUI的setExtraFlags设置状态栏透明及黑色字体图标
     *
     * @return 设置成功返回true
     */
    private static boolean setMiuiStatusBarDarkMode(Activity activity, boolean darkmode) {
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            int darkModeFlag = 0;
            // The flag values come from MIUI's own LayoutParams class by reflection; where that
            // class is absent the lookup throws and the method returns false.
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_TRANSPARENT");
            int extraFlag = field.getInt(layoutParams);
            Field darkModeField = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            darkModeFlag = darkModeField.getInt(layoutParams);
            Method method = clazz.getMethod("setExtraFlags", int.class, int.class);
            // When darkmode is true, both the transparent and dark-mode flags are passed as value
            // and mask; when it is false, only the transparent flag is passed.
            if (darkmode) {
                method.invoke(activity.getWindow(), extraFlag | darkModeFlag, extraFlag
                        | darkModeFlag);//状态栏透明且黑色字体
            } else {
                method.invoke(activity.getWindow(), extraFlag, extraFlag);//清除黑色字体
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    public static int spToPx(float spValue) {
        // Adding 0.5 before the cast rounds to nearest instead of truncating: 14 sp at a scaled
        // density of 2.625 is 36.75, returned as 37.
        return (int) (spValue * scaledDensity + 0.5f);
    }
}
