/*
 * Registers the app with the Mi push client, keeps the client's alias and user-account lists
 * matched to the logged-in user, and reports the outcome to the cloud backend. registerWithRetry
 * drives the flow: it registers, syncs alias and account, then after 10 seconds checks the result
 * with registerMiPush and tries again on failure. Attempts are counted in the shared static
 * retryCount, with at most five until reset. The static activity supplies the handler the delayed
 * checks run on. Region checks decide whether aliases are kept or all removed, and getUserAccount
 * adds a region prefix to the user name.
 */
package com.dorvania.yicamera.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.PushConfiguration;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import java.util.List;

import org.json.JSONObject;

public class MiPushHelper {

    /**
     * Remaining attempts for registerWithRetry; decremented before each attempt and restored to 5
     * only by reset.
     */
    private static int retryCount = 5;
    /**
     * Activity whose handler runs the delayed result check; kept so reset can cancel checks that
     * are still pending.
     */
    private static BaseActivity activity;
    /**
     * Text passed as the key to the registration statistics report; registerMiPush and reset empty
     * it after use.
     */
    private static StringBuffer pendingAccount = new StringBuffer();

    /**
     * Removes every pending callback and message on the stored activity's handler, so a scheduled
     * check cannot start another attempt. It then restores the full budget of 5 and empties the
     * pending key. Once five attempts are spent, registerWithRetry does nothing until this runs.
     */
    public static void reset() {
        if (activity != null) {
            activity.getHandler().removeCallbacksAndMessages(null);
            activity = null;
        }
        retryCount = 5;
        pendingAccount.delete(0, pendingAccount.length());
    }

    /**
     * Brings the push client's aliases and user accounts in line with getUserAccount(). It returns
     * at once when that is empty, meaning no user is logged in. In the USA, Israel and Europe
     * regions every alias is removed. Elsewhere, aliases other than the user's are removed and the
     * user's alias is set only if it is absent. The same keep-or-remove pass then runs over user
     * accounts.
     */
    public static void syncAliasAndAccount(Context context) {
        String userAccount = getUserAccount();
        if (TextUtils.isEmpty(userAccount)) {
            return;
        }
        AntsLog.D("registerMiPushUserAccount:" + userAccount);
        if (RegionManager.isUsa() || RegionManager.isIsrael() || RegionManager.isEurope()) {
            List<String> unsetAlias = MiPushClient.getAllAlias(context);
            AntsLog.D("alias size:" + unsetAlias.size());
            if (unsetAlias != null && !unsetAlias.isEmpty()) {
                for (int i = 0; i < unsetAlias.size(); i++) {
                    String un = unsetAlias.get(i);
                    AntsLog.D("unsetAlias:" + un);
                    MiPushClient.unsetAlias(context, un, null);
                }
            }

        } else {
            Boolean isUsed = false;
            List<String> unsetAlias = MiPushClient.getAllAlias(context);
            AntsLog.D("alias size:" + unsetAlias.size());
            if (unsetAlias != null && !unsetAlias.isEmpty()) {
                for (int i = 0; i < unsetAlias.size(); i++) {
                    String un = unsetAlias.get(i);
                    if (!userAccount.equals(un)) {
                        AntsLog.D("registerMiPushUserAccount unsetAlias:" + un);
                        MiPushClient.unsetAlias(context, un, null);
                    } else {
                        isUsed = true;
                    }
                }
            }
            // setAlias runs only when the loop did not find the account among the aliases. For
            // example, aliases [a, b] with account b unset a and keep b without setting it again.
            if (!isUsed) {
                AntsLog.D("registerMiPushUserAccount Register setAlias:" + userAccount);
                MiPushClient.setAlias(context, userAccount, null);
            }
        }

        // Separate flag for the account pass; the alias flag above exists only inside the else
        // branch.
        Boolean isUsed = false;
        List<String> unsetUserAccount = MiPushClient.getAllUserAccount(context);
        AntsLog.D("account size:" + unsetUserAccount.size());
        if (unsetUserAccount != null && !unsetUserAccount.isEmpty()) {
            for (int i = 0; i < unsetUserAccount.size(); i++) {
                String un = unsetUserAccount.get(i);
                if (!userAccount.equals(un)) {
                    AntsLog.D("registerMiPushUserAccount unsetAccount:" + un);
                    MiPushClient.unsetUserAccount(context, un, null);
                } else {
                    isUsed = true;
                }
            }
        }
        // The stored flag defaults to true, so the first sync sets the account even if the client
        // already lists it. It is then stored as false, and later syncs set the account only when
        // it is missing.
        boolean isNeedForceRegister = PreferenceManager.getInstance().getBoolean("forceRegisterPush", true);
        if (!isUsed || isNeedForceRegister) {
            AntsLog.D("registerMiPushUserAccount Register setAccount:" + userAccount + ",isNeedForceRegister:" + isNeedForceRegister);
            MiPushClient.setUserAccount(context, userAccount, null);
            PreferenceManager.getInstance().putBoolean("forceRegisterPush", false);
        }
    }

    /**
     * Treats registration as done only when the push client lists exactly one user account; zero
     * or several count as failure. Either way it reports to statistics, empties pendingAccount and
     * binds the device on the backend. Success sends status "1" with the reg id, failure sends "0"
     * with an empty id. The returned flag tells registerWithRetry whether to try again.
     */
    public static boolean registerMiPush(Context context) {
        if (!RegionManager.isUsa()
                && !RegionManager.isIsrael()
                && !RegionManager.isEurope()) {

            // Only logged: the alias count has no effect on the result.
            List<String> aliasList = MiPushClient.getAllAlias(context);
            AntsLog.D("registerMiPush check unsetAlias:" + (aliasList != null && aliasList.size() == 1 ? "success" : "fail"));
        }

        String key = "";
        // Read the key here, before either branch empties pendingAccount, so the statistics report
        // still receives it.
        if (pendingAccount != null) {
            key = pendingAccount.toString();
        }

        Boolean isUsed = false;
        List<String> accountList = MiPushClient.getAllUserAccount(context);
        if (accountList != null && accountList.size() == 1) {
            isUsed = true;
        }

        if (isUsed) {
            String regId = MiPushClient.getRegId(context);
            AntsLog.E( "mi push reg id " + regId);
            // The push service record is stored only when the client actually has a registration
            // id.
            if (!TextUtils.isEmpty(regId)) {
                PushServiceManager.setPushService(1, regId);
            }
            AntsLog.D("registerMiPush check setAccount:success");

            StatisticHelper.reportMiPushRegisterSuccess(context, key);

            pendingAccount.delete(0, pendingAccount.length());


            try {
                // The installed app's version name goes with the bind request. The request is
                // asynchronous and its outcome is only logged, so it never changes the value
                // returned.
                CloudApi.bindPushDevice("0", regId, MiPushHelper.getUserAccount(), context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, "1").subscribe(new SafeObserver<JSONObject>() {

                    @Override
                    public void onSafeFailure(OkHttpException exception) {
                        AntsLog.E("xiaomi register result set failed " + exception.toString());
                    }

                    @Override
                    public void onSafeResponse(JSONObject data) {
                        AntsLog.D("set xiaomi push result success = 1");
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        } else {

            StatisticHelper.reportMiPushRegisterFail(context, key);

            pendingAccount.delete(0, pendingAccount.length());
            AntsLog.D("check setAccount:fail");


            try {
                CloudApi.bindPushDevice("0", "", MiPushHelper.getUserAccount(), context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, "0").subscribe(new SafeObserver<JSONObject>() {

                    @Override
                    public void onSafeFailure(OkHttpException exception) {
                        AntsLog.E("xiaomi register result set failed " + exception.toString());
                    }

                    @Override
                    public void onSafeResponse(JSONObject data) {
                        AntsLog.D("set xiaomi push result success 0");
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return false;

        }
    }

    /**
     * Each call spends one attempt, and with retryCount at zero it does nothing. An attempt stores
     * the activity, registers, syncs alias and account, then posts a check 10000 ms later through
     * the activity. A failed check calls this method again, so up to five attempts run about 10
     * seconds apart.
     */
    public static void registerWithRetry(final BaseActivity activity, final Context context) {
        if (retryCount > 0) {
            retryCount--;
            MiPushHelper.activity = activity;
            registerPush(context);
            syncAliasAndAccount(context);

            activity.doInUI(new Runnable() {
                @Override
                public void run() {
                    if (!registerMiPush(context)) {
                        registerWithRetry(activity, context);
                    }
                }
            }, 10000);
        }
    }


    /**
     * Builds a configuration that enables the HMS and FCM channels, and registers only from the
     * app's main process so other processes of the app do not register again.
     */
    public static void registerPush(Context context) {
        PushConfiguration configuration = new PushConfiguration.PushConfigurationBuilder()
                .openHmsPush(true)
                .openFCMPush(true).build();
        if (isMainProcess(context)) {
            AntsLog.D("Register Mi Push");
            MiPushClient.registerPush(context, "YOUR_MI_PUSH_APP_ID", "YOUR_MI_PUSH_APP_KEY",configuration);
        }
    }

    /**
     * Reverse of syncAliasAndAccount. Outside the USA, Israel and Europe regions it removes every
     * alias. In every region it removes each user account together with its push service record,
     * then unregisters the push client.
     */
    public static void unregisterMiPush(Context context) {
        AntsLog.D("unregisterAllMiPushUserAccount.");
        if (!RegionManager.isUsa() && !RegionManager.isIsrael() && !RegionManager.isEurope()) {
            List<String> unsetAlias = MiPushClient.getAllAlias(context);
            AntsLog.D("alias size:" + unsetAlias.size());
            if (unsetAlias != null && !unsetAlias.isEmpty()) {
                for (int i = 0; i < unsetAlias.size(); i++) {
                    String un = unsetAlias.get(i);
                    AntsLog.D("unsetAlias:" + un);
                    MiPushClient.unsetAlias(context, un, null);
                }
            }

        }
        List<String> unsetUserAccount = MiPushClient.getAllUserAccount(context);
        AntsLog.D("account size:" + unsetUserAccount.size());
        if (unsetUserAccount != null && !unsetUserAccount.isEmpty()) {
            for (int i = 0; i < unsetUserAccount.size(); i++) {
                String un = unsetUserAccount.get(i);
                AntsLog.D("unsetUserAccount:" + un);
                MiPushClient.unsetUserAccount(context, un, null);
                PushServiceManager.deletePushService(un);
            }
        }

        AntsLog.D("Unregister Mi Push");
        MiPushClient.unregisterPush(context);
    }


    /**
     * Returns an empty string when logged out, which callers treat as no account. Otherwise it
     * returns the user name, prefixed "usa_" in the USA region or "eu_" in Israel and Europe; for
     * example, user "cam01" in Europe gives "eu_cam01".
     */
    public static String getUserAccount() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (!userInfo.isLoggedIn()) return "";

        String userAccount = userInfo.getUserName();
        if (RegionManager.isUsa()) {
            userAccount = "usa_" + userAccount;
        } else if (RegionManager.isIsrael()
                || RegionManager.isEurope()) {
            userAccount = "eu_" + userAccount;
        }
        return userAccount;
    }

    /**
     * True when this process's pid appears in the running-process list under the package name. If
     * the activity service or the process list is unavailable it assumes the main process, so
     * registration still goes ahead.
     */
    private static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (am == null) {
            return true;
        }
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) {
            return true;
        }
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
