/*
 * Opens an app store's detail page for a package and lists the packages of installed apps that
 * declare themselves as app markets. The market name returned by getMarketAppPackages can be
 * passed as marketPackage so the detail page opens in that specific store.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AppMarketUtil {
    public static void openMarketDetail(Context context, String packageName, String marketPackage) {
        if (TextUtils.isEmpty(packageName))
            return;

        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // With no market package, Android resolves the market scheme itself and may show a
            // chooser when several stores are installed.
            if (!TextUtils.isEmpty(marketPackage))
                intent.setPackage(marketPackage);
            // The flag is needed when context is not an Activity, for example an application
            // context, because starting an activity from there requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回手机上所有应答市场的包名
     * 
     * @param context
     * @return ArrayList<String> packages, never null
     */
    public static ArrayList<String> getMarketAppPackages(Context context) {
        ArrayList<String> packages = new ArrayList<String>();
        if (context == null)
            return packages;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_MARKET);
        PackageManager pkgManager = context.getPackageManager();
        // Asks the package manager for every activity that can handle MAIN with the APP_MARKET
        // category, which is how stores advertise themselves.
        List<ResolveInfo> list = pkgManager.queryIntentActivities(intent, 0);
        if (list == null || list.size() == 0)
            return packages;

        String pkgName = "";
        // A package with several matching activities is added once per match, so the list can hold
        // duplicates.
        for (int n = 0, size = list.size(); n < size; n++) {
            try {
                pkgName = list.get(n).activityInfo.packageName;
            } catch (Exception e) {
                e.printStackTrace();
                pkgName = "";
            }

            if (!TextUtils.isEmpty(pkgName))
                packages.add(pkgName);
        }

        return packages;
    }
}
