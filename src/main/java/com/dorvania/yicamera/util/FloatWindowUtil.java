/*
 * Checks whether the app may draw floating windows. On API 19 and up it calls
 * AppOpsManager.checkOp by reflection through invokeAppOpsMethod, passing the caller's uid and
 * this app's package name, and counts only MODE_ALLOWED as permission. Older versions test a fixed
 * bit in the application flags.
 */
package com.dorvania.yicamera.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import com.syvolin.log.AntsLog;

/**
 * 悬浮窗权限检查
 */
public class FloatWindowUtil {

    /**
     * Every failure path returns false: an API below 19, a package-name lookup failure, or any
     * exception thrown while reflecting or unboxing the result.
     */
    protected static boolean isOpAllowed(Context context, int op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                // Outside an incoming binder call, Binder.getCallingUid returns this process's own
                // uid.
                int ret = (Integer) invokeAppOpsMethod(appOpsManager, "checkOp", op, Binder.getCallingUid(), getAppPackageName(context));
                return (ret == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                AntsLog.e("FloatWindowUtil", e.toString());
                return false;
            }
        } else {
            AntsLog.e("FloatWindowUtil", "Below API 19 cannot invoke!");
            return false;
        }
    }

    public static String getAppPackageName(Context cxt) throws PackageManager.NameNotFoundException {
        // Reads the name back from the PackageInfo of the app's own package; a
        // NameNotFoundException propagates to the caller.
        PackageInfo packInfo = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
        return packInfo.packageName;
    }

    /**
     * uid is passed as the second int argument, which isOpAllowed fills with the calling uid. A
     * reflection error yields -1, which never equals MODE_ALLOWED.
     */
    public static Object invokeAppOpsMethod(AppOpsManager appOpsMgr, String methodName, int op, int uid, String packageName) {
        Class appOpsClass = appOpsMgr.getClass();
        try {
            return appOpsClass.getDeclaredMethod(methodName, new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(appOpsMgr, new Object[]{Integer.valueOf(op), Integer.valueOf(uid), packageName});
        } catch (Exception e) {
            e.printStackTrace();
            return Integer.valueOf(-1);
        }
    }

    public static boolean isFloatWindowAllowed(Context cxt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 24: AppOpsManager.OP_SYSTEM_ALERT_WINDOW
            return isOpAllowed(cxt, 24);
        } else {
            // Below API 19 the answer is only whether that mask bit is set in
            // ApplicationInfo.flags.
            return (cxt.getApplicationInfo().flags & 134217728) == 134217728;
        }
    }
}
