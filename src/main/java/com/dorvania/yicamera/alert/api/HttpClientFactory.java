/*
 * Chooses which CloudApi implementation the app talks to and builds the request headers the
 * servers see. init picks the mode: in the China region with serverMode "1" it builds both a
 * vendor client and a Mi client; otherwise it builds only the vendor client. getClient then routes
 * each request by the isMi flag, and reset puts NoopCloudApi placeholders back. registerMiHeaders
 * and registerYiHeaders build user-agent strings from the package and device build data and push
 * them into a MiHomeRemoteApi or into CommonRequest, where they last for later requests.
 */
package com.dorvania.yicamera.alert.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.mihome.MiHomeRemoteApi;
import com.dorvania.yicamera.net.request.CommonRequest;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.util.DeviceIdUtil;
import com.syvolin.log.AntsLog;

public class HttpClientFactory {
    private static final String TAG = "HttpClientFactory";

    /**
     * These three values are the only ones mode takes, and getMode returns one of them to callers.
     */
    private static final int NO_SERVER = 0;
    private static final int YI_SERVER = 1;
    private static final int BOTH_SERVER = 2;

    /**
     * mode and both clients are written only under the class lock (init, reset) and are read
     * under it in getClient and getMode.
     */
    private static int mode = NO_SERVER;
    private static CloudApi yiClient = new NoopCloudApi();
    private static CloudApi miClient = new NoopCloudApi();

    // The Mi client is only handed out while both servers are in use
    synchronized public static CloudApi getClient(boolean isMi) {
        // Outside both-server mode the isMi flag is ignored: in YI_SERVER mode getClient(true)
        // still returns the vendor client, and in NO_SERVER mode it returns the placeholder, which
        // fails the callback.
        if (mode != BOTH_SERVER) return yiClient;
        if (isMi) {
            return miClient;
        } else {
            return yiClient;
        }
    }

    synchronized public static int getMode() {
        return mode;
    }

    /**
     * Both conditions must hold: any serverMode other than exactly "1", null included, or any
     * non-China region takes the vendor-only path.
     */
    synchronized public static void init(Context context, String serverMode, String miToken, String syvolinStagingToken, String syvolinProductionToken) {
        if (RegionManager.isChina() && "1".equals(serverMode)) {
            initYiMiClient(context, miToken, syvolinStagingToken, syvolinProductionToken);
        } else {
            initYiOnlyClient(context, syvolinStagingToken, syvolinProductionToken);
        }
    }

    private static CloudApi createMiClient(Context context, String miToken) {
        // The Mi client is always built with client id zero.
        final long MI_CLIENT_ID = 0L;
        AntsLog.d(TAG, "initMiHttpClient: start to use XiaoMi Server.");
        return new MiHomeHttpApiImpl(context, MI_CLIENT_ID, miToken);
    }

    private static CloudApi createYiClient(Context context, String syvolinStagingToken, String syvolinProductionToken) {
        AntsLog.d(TAG, "initYiHttpClient: start to use Vendor Server.");
        return new AlertApiImpl(context, syvolinStagingToken, syvolinProductionToken);
    }

    private static void initYiMiClient(Context context, String miToken, String syvolinStagingToken, String syvolinProductionToken) {
        AntsLog.d(TAG, "initYiMiHttpClient: start to use China Mainland Server.");
        // Calling init again with the same mode keeps the existing clients, so new tokens passed
        // in a later call are not used until reset or a switch to the other mode.
        if (mode != BOTH_SERVER) {
            yiClient = createYiClient(context, syvolinStagingToken, syvolinProductionToken);
            miClient = createMiClient(context, miToken);
            mode = BOTH_SERVER;
        }
    }

    private static void initYiOnlyClient(Context context, String syvolinStagingToken, String syvolinProductionToken) {
        AntsLog.d(TAG, "initYiOnlyHttpClient: start to use International Server.");
        if (mode != YI_SERVER) {
            yiClient = createYiClient(context, syvolinStagingToken, syvolinProductionToken);
            // Replaces any Mi client left from an earlier both-server mode, so reset is not needed
            // when switching to vendor-only.
            miClient = new NoopCloudApi();
            mode = YI_SERVER;
        }
    }

    /**
     * Not synchronized and never reads mode. Any exception, from the package lookup or while
     * building the string, is logged, and then no header is registered.
     */
    public static void registerMiHeaders(Context cotnext, MiHomeRemoteApi api) {
        String packageName = "";
        try {
            PackageInfo pInfo = cotnext.getPackageManager().getPackageInfo(cotnext.getPackageName(), 0);
            packageName = pInfo.versionName;
            // Fields are joined with hyphens in this order: release, app version name, model,
            // incremental build, device key, user id.
            String ua = "Android-" + Build.VERSION.RELEASE + "-" + packageName + "-" + Build.MODEL + "-" + Build.VERSION.INCREMENTAL + "-" + DeviceIdUtil.getOriginKey() + "-" + UserManager.getInstance().getUserInfo().getUserId();
            api.onEvent("user-agent", ua);
            AntsLog.d(TAG, "Register Xiaomi header:" + ua);
        } catch (Exception e) {
            AntsLog.d(TAG, "Get App version and code fail.");
            e.printStackTrace();
        }
    }


    public static void registerYiHeaders(Context cotnext) {
        String ver = "";
        String app = "";
        String miuiVer = "";
        String appVersion = "";
        String androidVersion = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;
        try {
            PackageInfo pInfo = cotnext.getPackageManager().getPackageInfo(cotnext.getPackageName(), 0);
            ver = pInfo.versionName;
            // Example: versionCode 20 and versionName 2.0 give "android_vendorapp;20;2.0".
            app = "android_vendorapp;" + pInfo.versionCode + ";" + pInfo.versionName;

            if (ScreenUtils.isMiui()) {
                miuiVer = ScreenUtils.getMiuiVersionName();
                // An empty MIUI version name gives "(MIUI)", and a name of 12 gives "(MIUI 12)".
                // The result is appended directly after the Android release with no space.
                miuiVer = TextUtils.isEmpty(miuiVer) ? miuiVer : " " + miuiVer;
                miuiVer = "(MIUI" + miuiVer + ")";
            }
            String country = RegionManager.resolveLocale();
            // Example, off MIUI with version 2.0, model M1 and release 13: "android_vendorapp/2.0
            // (M1; Android 13; " + country + ")".
            appVersion = "android_vendorapp/" + ver + " (" + deviceModel + "; Android " + androidVersion + miuiVer + "; " + country + ")";
            // app becomes the x-syvolin-appVersion header and appVersion becomes User-Agent. If an
            // exception occurs before this line, CommonRequest keeps its earlier values.
            CommonRequest.setAppInfo(app, appVersion);
            AntsLog.d(TAG, "Register Vendor header:" + app);
            AntsLog.d(TAG, "Register User Agent:" + appVersion);
        } catch (Exception e) {
            AntsLog.d(TAG, "Get App version and code fail.");
            e.printStackTrace();
        }
    }

    /**
     * Once mode is NO_SERVER, the next init builds new clients whichever path it takes, because
     * neither mode guard matches.
     */
    synchronized public static void reset() {
        yiClient = new NoopCloudApi();
        miClient = new NoopCloudApi();
        mode = NO_SERVER;
    }

}
