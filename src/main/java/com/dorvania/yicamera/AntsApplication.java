/*
 * Android Application that prepares each app process. attachBaseContext decides whether this is
 * the main process from the running-process list and installs multidex. onCreate then stores the
 * singleton, migrates old preferences, and starts crash, analytics and router libraries. It also
 * opens the Room and billing databases, initializes the database and message managers, loads
 * native libraries and camera SDKs, and starts a background legacy-data migration. Region setup
 * runs only in the main process. A system language change exits the app, and onTerminate releases
 * the camera SDKs.
 */
package com.dorvania.yicamera;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dorvania.yicamera.alert.AlertRepository2;
import com.dorvania.yicamera.base.ActivityStack;
import com.dorvania.yicamera.base.FacebookHelper;
import com.dorvania.yicamera.base.MiPushHelper;
import com.dorvania.yicamera.base.PasswordInvalidProcessorImpl;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.db.AdsDbManager;
import com.dorvania.yicamera.db.AlertDbManager;
import com.dorvania.yicamera.db.AlertManager;
import com.dorvania.yicamera.db.CloudImageDbManager;
import com.dorvania.yicamera.db.CloudRecordDbManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.db.InvitationDbManager;
import com.dorvania.yicamera.db.MessageDbManager;
import com.dorvania.yicamera.db.MessageManager;
import com.dorvania.yicamera.db.TimelapsedDbManager;
import com.dorvania.yicamera.db.TimelapsedVideoDbManager;
import com.dorvania.yicamera.db.TrafficDbManager;
import com.dorvania.yicamera.feature.DeviceFeatureManager;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.room.AppDataBase;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.LegacyDataMigrator;
import com.dorvania.yicamera.util.ScreenUtils;
import com.google.firebase.FirebaseApp;
import com.tencent.bugly.crashreport.CrashReport;
import com.tutk.IOTC.TutkCamera;
import com.xiaomi.fastvideo.MiLog;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.device.provider.PropertyProviderHolder;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.cloud.constants.CloudConstants;
import com.syvolin.cloud.google_billing.db.BillingDatabase;
import com.syvolin.cloud.google_billing.db.BillingRepository;
import com.syvolin.cloud.newCloud.download.CloudApiManager;
import com.syvolin.cloud.newCloud.download.CloudRecordManager;
import com.syvolin.cloud.billing.PurchaseManager;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;
import me.weishu.reflection.Reflection;

public class AntsApplication extends BaseApplication {

    /**
     * Log tag used by every log call in this class.
     */
    private static String tag = AntsApplication.class.getSimpleName();

    public static boolean inited = false;
    /**
     * Set in attachBaseContext; stays true when the process name cannot be found or that step
     * throws.
     */
    public static boolean isMainProcess = true;

    /**
     * Assigned in onCreate, so the static accessors below return null until onCreate has run.
     */
    private static AntsApplication appInstance;


    public static AntsApplication getInstance() {
        return appInstance;
    }

    public static AntsApplication getInstance3() {
        return appInstance;
    }

    /**
     * Same object as getInstance, typed as Context.
     */
    public static Context getAppContext() {
        return appInstance;
    }

    private Locale locale;

    public AntsApplication() {
        // Baseline language for onConfigurationChanged; only this constructor assigns it.
        locale = Locale.getDefault();
    }

    private void initRouter() {
        // A router init failure is printed and swallowed so the rest of onCreate still runs.
        try {
            com.alibaba.android.arouter.launcher.ARouter.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initThirdParty() {
        AntsLog.setDebug(false);
        MiLog.setDebug(false);

        FirebaseApp.initializeApp(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    private void initStatistics() {
        MiPushHelper.registerPush(getApplicationContext());
        String userId = MiPushHelper.getUserAccount();
        // The Firebase user id is set only when the push helper reports a non-empty account.
        if (!TextUtils.isEmpty(userId)) {
            StatisticHelper.setFirebaseUserId(userId);
        }
    }

    private void initScreenMetrics() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width takes the shorter side and height the longer, so the values do not depend on
        // orientation: 2340x1080 and 1080x2340 both give width 1080 and height 2340.
        ScreenUtils.screenWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        ScreenUtils.screenHeight = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        ScreenUtils.density = dm.density;
        ScreenUtils.scaledDensity = dm.scaledDensity;
        // fontScale receives densityDpi, and the log line prints it under that label.
        ScreenUtils.fontScale = dm.densityDpi;
        AntsLog.d(tag, "screen width:" + ScreenUtils.screenWidth + ", height:" + ScreenUtils.screenHeight + ", density:" + ScreenUtils.density + ", densityDpi:" + ScreenUtils.fontScale);
    }

    private void migratePreferences() {
        // Entries are read before the "profile" file is cleared with a synchronous commit, and the
        // copy loop works from that map.
        SharedPreferences oldSp = getSharedPreferences("profile", MODE_PRIVATE);
        Map<String, ?> oldSettings = oldSp.getAll();
        oldSp.edit().clear().commit();

        // PreferenceManager is initialized even when there is nothing to migrate.
        PreferenceManager.init(getApplicationContext(), 1);
        if (oldSettings.isEmpty()) {
            return;
        }

        // Only String, Integer, Long and Boolean values are written to PreferenceManager; other
        // types, such as Float or string sets, are not copied.
        for (Map.Entry<String, ?> item : oldSettings.entrySet()) {
            String key = item.getKey();
            Object value = item.getValue();

            if (value instanceof String) {
                PreferenceManager.getInstance().putString(key, (String) value);
            }
            if (value instanceof Integer) {
                PreferenceManager.getInstance().putInt(key, (Integer) value);
            }
            if (value instanceof Long) {
                PreferenceManager.getInstance().putLong(key, (Long) value);
            }
            if (value instanceof Boolean) {
                PreferenceManager.getInstance().putBoolean(key, (Boolean) value);
            }
        }
    }

    private void loadNativeLibraries() {
        List<String> libraries = new ArrayList<>(Arrays.asList("VoAACEncoder", "PPPP_API", "faad", "G726Android", "c++_shared", "ijkffmpeg", "webrtc_apm", "webrtc_audio_preprocessing", "yimedia", "audioproc", "FFmpegUtil", "FFMuxing", "h265decoder"));
        // The IOTC and AV libraries are added only on API 21 and above, the same guard used for
        // TutkCamera.init in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            libraries.add("IOTCAPIs");
            libraries.add("AVAPIs");
        }

        // Each library is loaded on its own. An UnsatisfiedLinkError or exception is printed and
        // the loop moves on, so one missing library does not stop the others.
        for (String library : libraries) {
            try {
                System.loadLibrary(library);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            String currentProcNam = getProcessName(this);

            // The process counts as main when its name matches the app package or cannot be
            // determined.
            isMainProcess = currentProcNam == null || "com.dorvania.yicamera.yilife".equals(currentProcNam);

            //启用分包插件

            androidx.multidex.MultiDex.install(this);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here, including in multidex install, falls back to treating the process
            // as main.
            isMainProcess = true;
        }
        Reflection.unseal(base);// 绕过hide api
    }

    public String getProcessName(Context context) {
        // A null context yields null. So does a pid with no entry in the running-process list.
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AntsLog.D("AntsApplication onConfigurationChanged");
        // Only language codes are compared, so a change of country alone does not exit the app.
        if (!newConfig.locale.getLanguage().equals(locale.getLanguage())) {
            AntsLog.D("system Language changed, old language: " + locale.getLanguage() + " new language: " + newConfig.locale.getLanguage());
            ActivityStack.getInstance().exitApp(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.dorvania.yicamera.base.GlideConfiguration.register(this);

        // Set after Glide registration but before the remaining setup, so getInstance returns this
        // object to code called below.
        appInstance = this;
        // Errors that RxJava routes to its plugin handler are printed and logged instead of going
        // to the thread's default handler.
        RxJavaPlugins.setErrorHandler(throwable -> {
            throwable.printStackTrace();
            AntsLog.e(tag, "MyApplication setRxJavaErrorHandler " + throwable.getMessage());
        });

        HttpClientFactory.registerYiHeaders(getApplicationContext());
        AntsLog.i(tag, "onCreate");

        // Also initializes PreferenceManager, so it runs before the rest of startup.
        migratePreferences();

        initThirdParty();
        ServerUrls.setProductionEnvironment();
        initRouter();

        // Opens the Room database whose alert DAO is handed to AlertRepository2 further down.
        AppDataBase.getDatabase(this);
        // The billing database must exist before the repository refreshes its DAO and
        // PurchaseManager initializes.
        BillingDatabase.getOrCreateDatabase(this);
        BillingRepository.instance.refreshDao();
        PurchaseManager.instance.init(this);
        // Pending purchases are acknowledged only when a signed-in user id is stored.
        if(!TextUtils.isEmpty(UserManager.getInstance().getUserInfo().getUserId())){
            PurchaseManager.instance.acknowledgePendingOrders(UserManager.getInstance().getUserInfo().getUserId());
        }
        AlertRepository2.Companion.initAlertDao(AppDataBase.getDatabase(this).getAlertDao());
        AlbumManager.getInstance().init(getApplicationContext());
        AlertDbManager.getInstance().init(getApplicationContext());
        TrafficDbManager.getInstance().init(getApplicationContext());
        CloudRecordDbManager.getInstance().init(getApplicationContext());
        CloudRecordManager.getInstance().setContext(getApplicationContext());
        InvitationDbManager.getInstance().init(getApplicationContext());
        MessageDbManager.getInstance().init(getApplicationContext());
        TimelapsedDbManager.getInstance().init(getApplicationContext());
        TimelapsedVideoDbManager.getInstance().init(getApplicationContext());
        CloudImageDbManager.getInstance().init(getApplicationContext());
        AdsDbManager.getInstance().init(getApplicationContext());

        MessageManager.Companion.getInstance().init(getApplicationContext());

        DeviceFeatureManager.getInstance().init(this);
        // Native libraries are loaded before the camera SDK and PPPP initialization below.
        loadNativeLibraries();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TutkCamera.init();
        }

        DeviceManager.initPppp(true);
        AppInitializer.getInstance().initialize();
        CloudApiManager.getInstance().register();

        initOptionalComponents();

        // Region configuration runs only in the main process, unlike the rest of onCreate.
        if (isMainProcess) {
            RegionManager.init(this);
        }

        initScreenMetrics();
        initStatistics();

        UserManager.getInstance().initCloudAccount(this);
        FacebookHelper.initFacebookSdk(this);

        AntsCamera.registerPasswordErrorHandler(new PasswordInvalidProcessorImpl(getApplicationContext()));

        AlertManager.getInstance().retireOutOfDate(getApplicationContext());

        CloudConstants.CloudConfigManager.init();
        if ("google".equals(CloudConstants.CloudConfigManager.getChannel())) {
            CloudConstants.CloudConfigManager.getChannel();
        }
        // Legacy migration runs on a new thread, so it does not block onCreate and may overlap
        // with the steps after it.
        new Thread(() -> LegacyDataMigrator.getInstance().migrateLegacyData()).start();

        // The property provider obtains the DCIM path through FileUtils.getDcimFilePath.
        PropertyProviderHolder.INSTANCE.setProvider(FileUtils::getDcimFilePath);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        AntsLog.i(tag, "onTerminate");
        // Releases the camera SDK and PPPP started in onCreate. Android calls onTerminate only in
        // emulated process environments, so this cleanup does not run on real devices.
        TutkCamera.uninit();
        DeviceManager.deInitPppp();
    }

    // Intentionally empty
    private void initOptionalComponents() {
    }
}
