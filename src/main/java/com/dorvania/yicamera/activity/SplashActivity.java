/*
 * Runs the startup screen: it decides whether to show anything, starts background loading, and
 * then hands off to the main or login screen. onCreate first lets handlePushIntent forward a push
 * message through navigateNext. If that happened, or if the activity was brought to front, it
 * finishes without setting a layout. Otherwise it builds the views and fires off banner, device,
 * config, store-flag, ads and push work. prepareBanner then chooses between a logo screen that
 * leaves after one second and a cached banner image with a skip countdown. Both exits call
 * navigateNext, which picks the target from login state and region and then finishes this
 * activity.
 */
package com.dorvania.yicamera.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformActivity;
import com.dorvania.yicamera.activity.user.UserInfoActivity;
import com.dorvania.yicamera.api.HttpClient;
import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.MiPushHelper;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.base.YiHttpManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.AdsManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.service.SplashDownloadService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.uber.autodispose.AutoDispose;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.cloud.constants.CloudConstants;
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo;
import com.syvolin.cloud.newCloud.download.CloudApiManager;
import com.syvolin.log.AntsLog;

import glnk.client.GlnkClient;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    private ImageView splashImage;
    private TextView skipText;
    private TextView copyrightText;
    private ImageView yiLogo;
    private Bitmap splashBitmap;
    private BannerDetailInfo bannerInfo;
    /**
     * Drives countdownTask once a second while a banner image is shown. It is cancelled on skip,
     * on banner tap, at the end of the countdown and in onDestroy, and it is set to null only in
     * onDestroy.
     */
    private Timer countdownTimer = new Timer();
    /**
     * Seconds shown on the skip label, decremented after each tick. Starting at 3, ticks show 3, 2
     * and 1, and the fourth tick (value 0) navigates away, about three seconds after the first.
     */
    private int countdownSeconds = 3;
    /**
     * When true, navigateNext sends a logged-in user to UserInfoActivity instead of MainActivity.
     * It starts false.
     */
    private boolean openUserInfo = false;
    /**
     * Posts the one-second exit of logo mode. onDestroy clears its queue.
     */
    private final Handler splashHandler = new Handler();

    /**
     * Runs on the Timer's own thread, so each tick switches to the UI thread before touching
     * skipText or starting a screen.
     */
    TimerTask countdownTask = new TimerTask() {
        @Override
        public void run() {
            SplashActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Trace with 3: tick one shows 3 and leaves 2, tick two shows 2, tick three
                    // shows 1 and leaves 0, and tick four takes this branch.
                    if (countdownSeconds < 1) {
                        if (countdownTimer != null) {
                            // Cancelling before navigating stops later ticks from calling
                            // navigateNext again.
                            countdownTimer.cancel();
                        }
                        navigateNext(getIntent());
                    } else {
                        skipText.setText(getString(R.string.system_skip) + " " + countdownSeconds);
                    }
                    countdownSeconds--;
                }
            });
        }
    };


    /**
     * Fetches banner data and caches it as JSON under KEY_SPLASH_BANNER_SCREEN_DATA for
     * prepareBanner. Results arrive through the main-thread scheduler, so they are handled after
     * onCreate returns, and prepareBanner in this run reads the value cached earlier. AutoDispose
     * ties the subscription to this activity's scope.
     */
    private void loadSplashBanner() {
        CloudApiManager.getInstance().getBannerDetail()
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.<BannerDetailInfo>autoDisposable(getScopeProvider()))
                .subscribe(new BaseObserver<BannerDetailInfo>() {
                    @Override
                    public void onNext(BannerDetailInfo It) {
                        // A null response or a null screen list removes the cache. A non-null but
                        // empty list leaves any older cached value in place.
                        if (It != null && It.getScreen() != null) {
                            if (It.getScreen().size() != 0) {
                                String json = new Gson().toJson(It);
                                PreferenceManager.getInstance().putString("KEY_SPLASH_BANNER_SCREEN_DATA", json);
                            }
                        } else {
                            PreferenceManager.getInstance().remove("KEY_SPLASH_BANNER_SCREEN_DATA");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error leaves the cached banner as it was.
                        super.onError(e);
                    }
                });
    }

    /**
     * Returns true only when the intent has extras containing both "google.sent_time" and a
     * non-empty "pushMsg". In that case pushMsg is parsed as JSON, its "extra" field (an empty
     * string if absent) is stored as "yps_extra", and navigateNext forwards it. Invalid JSON or
     * any other exception is caught and gives false, so onCreate goes on to show the normal
     * splash.
     */
    private boolean handlePushIntent(Intent intent) {
        try {
            if (intent.getExtras() != null && intent.hasExtra("google.sent_time") && intent.hasExtra("pushMsg")) {
                String pushMsg = intent.getStringExtra("pushMsg");
                if (!TextUtils.isEmpty(pushMsg)) {
                    JSONObject dataObj = new JSONObject(pushMsg);
                    String extra = dataObj.optString("extra");
                    AntsLog.d("MiMessageReceiver", "---SplashActivity :handleExtras : extra = " + extra);
                    intent.putExtra("yps_extra", extra);
                    navigateNext(intent);
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Must run after setContentView. The skip label's background alpha of 80 out of 255 makes it
     * translucent. Tapping the label cancels the countdown, navigates at once, and reports the
     * skip.
     */
    private void initViews() {
        splashImage = findView(R.id.llSplash);
        skipText = findViewById(R.id.tvSplashSkip);
        skipText.getBackground().setAlpha(80);
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countdownTimer.cancel();
                navigateNext(getIntent());
                StatisticHelper.reportSkipSplash(SplashActivity.this);
            }
        });

        copyrightText = findView(R.id.splashCopyright);
        yiLogo = findView(R.id.ivYiLogo);
    }


    /**
     * Touches the device manager on a background thread, then, back on the UI thread, starts each
     * stored device according to its channelCount. A count of 0 connects directly. A count of 2
     * first asks for online status. Any other count only passes the uid to GlnkClient.
     */
    private void connectDevices() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                DeviceManager.getDeviceManager();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                List<DeviceInfo> cameraDevices = DeviceManager.getDeviceManager().getAllDevices();
                for (final DeviceInfo camera : cameraDevices) {
                    final AntsCamera antsCamera = CameraManagerProxy.getCamera(camera.toP2PDevice());
                    if (camera.channelCount == 0) {
                        antsCamera.connect();
                    } else if (camera.channelCount == 2) {

                        antsCamera.getCommandHelper().getOnlineStatus(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp>() {
                            @Override
                            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp data) {
                                AntsLog.D(" SplashActivity getOnlineStatus... onResult " + data.online);

                                // Only online == 1 together with a set AntsApplication.inited
                                // leads to connectWithUpdateNonce. Any other result, or an error
                                // callback, only logs.
                                if (data.online == 1 && AntsApplication.inited) {
                                    antsCamera.connectWithUpdateNonce();
                                }
                            }

                            @Override
                            public void onError(int error) {
                                AntsLog.D(" SplashActivity getOnlineStatus... onError " + error);
                            }
                        });
                    } else {
                        GlnkClient.getInstance().addGID(camera.uid);
                    }
                }
            }
        }.execute();

    }

    /**
     * On success with a non-null list, stores the list in AdsManager and starts
     * SplashDownloadService. An exception from startService is caught and printed rather than
     * ending startup. A null list and any failure change nothing.
     */
    private void loadAds() {
        YiHttpManager.fetchAdsList(new Callback2<List<AdsInfo>>() {
            @Override
            public void onSuccess(int resultCode, List<AdsInfo> payload) {
                if (payload != null) {
                    AdsManager.getInstance().setAdsList(payload);
                    Intent adsIntent = new Intent(SplashActivity.this, SplashDownloadService.class);
                    try {
                        startService(adsIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, Bundle errorData) {

            }
        });
    }

    /**
     * Clears the stored international cloud price first, so that value stays empty if no config is
     * applied. If the app's versionName cannot be read, it stops there. Otherwise it queries the
     * app config with the user name, versionName, a dogfood flag ("1" or "0"), the country code
     * and the resolved locale.
     */
    private void loadServerConfig() {
        String version = "";
        ConfigStore.setCloudStorageInternationalPrice("");
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(version)) {
            return;
        }
        String prod = RegionManager.isDogfood ? "1" : "0";
        String countryCode = RegionManager.getCountryCode();
        String language = RegionManager.resolveLocale();

        CloudApi.queryAppConfig(UserManager.getInstance().getUserInfo().getUserName(), version, prod, countryCode, language).
                as(AutoDispose.<JSONObject>autoDisposable(getScopeProvider())).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.d("SplashActivity", "loadServerConfig success response : " + response);
                int code = response.optInt("code", -1);
                JSONObject data = response.optJSONObject("data");
                // A missing code defaults to -1, so any response without the success code, or
                // without a data object, leaves the stored config untouched.
                if (code != com.syvolin.base.http.Response.getSuccessCode() || data == null) {
                    return;
                }
                AppConfig appConfig = new AppConfig(data);
                // The config and its p2p resolution part are both stored. The tutorial video URL
                // is pushed into the app params only while the test URL switch is off, so a test
                // setting is not overwritten.
                ConfigStore.setConfigJson(appConfig);
                ConfigStore.setP2pResolutionJson(appConfig.p2pResolution);

                if (!ConfigStore.isTestUrlSwitchOn()) {
                    ((BaseApplication) getApplication()).getAppComponent()
                            .getAppParams()
                            .setParam(CloudConstants.CloudConfigManager.tutorialUrl(), appConfig.cloudIntroVideo.getIntroVideoUrl());
                }

            }

            @Override
            public void onSafeFailure(OkHttpException exception) {
                AntsLog.d("SplashActivity", "loadServerConfig failure.");
            }
        });
    }

    /**
     * Picks a shop page by region (China, USA or any other), optionally swaps its scheme and host
     * for a stored custom address, and fetches it. Only the numeric "isChange" response header is
     * used; it is saved as the int preference user_store_show_new.
     */
    private void checkStoreUpdate() {
        String url;
        if (RegionManager.isChina()) {
            url = "http://www.shop-one.example/shopping/index.html";
        } else if (RegionManager.isUsa()) {
            url = "http://www.shop-two.example/amazon/index.html";
        } else {
            url = "http://www.shop-two.example/aliexpress/index.html";
        }
        // A stored H5 address (the server settings) stands in for the shop host.
        String customUrl = PreferenceManager.getInstance().getString("CUSTOM_H5_URL");
        if (!TextUtils.isEmpty(customUrl)) {
            // Only the leading scheme and host are replaced. For example, a stored value X turns
            // the China page into X followed by /shopping/index.html.
            url = url.replaceFirst("^https?://[^/]+", customUrl);
        }
        new HttpClient().getRaw(url, new ResponseCallback() {
            @Override
            public void onJsonResponse(int code, JSONObject jsonObject) {

            }

            @Override
            public void onResponse(int code, Response response) {
                super.onResponse(code, response);
                // A missing response or any status other than 200 leaves the preference unchanged.
                if (null == response || response.code() != 200) {
                    return;
                }
                try {
                    String versionCode = response.header("isChange");
                    // Only an all-digit header is stored. A missing header makes matcher throw,
                    // and a number too large for int makes parseInt throw; both end in the catch,
                    // which logs and stores nothing.
                    Pattern pattern = Pattern.compile("^[0-9]+$");
                    Matcher isNum = pattern.matcher(versionCode);
                    if (isNum.matches()) {
                        int isChange = Integer.parseInt(versionCode);
                        getHelper().writePrefInt("user_store_show_new", isChange);
                    }
                } catch (Exception e) {
                    AntsLog.E("parse error " + e.toString());
                }
            }

            @Override
            public void onFailure(int code, OkHttpException e) {

            }
        });

    }


    /**
     * An empty path returns before the countdown starts. Otherwise the countdown begins at once,
     * before Glide has the image, and banner mode is switched on only when the drawable arrives.
     */
    private void loadSplashImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        startCountdown();
        AntsLog.d("SplashActivity", "imagePath : " + path);
        Glide.with(this)
                .load(path)
                .apply(new RequestOptions()
                        .centerCrop())
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        splashImage.setImageDrawable(resource);
                        setSplashMode(false);
                    }
                });

    }


    /**
     * Reads only the cached banner. Logo mode is used when there is no cache, when the screen list
     * is null or empty, or when the first entry has category 4 or 5. Any other first entry is
     * shown as a banner ad, and later entries are never used.
     */
    private void prepareBanner() {
        String bannerJson = PreferenceManager.getInstance().getString("KEY_SPLASH_BANNER_SCREEN_DATA");
        Log.i("TAG", "==bannerJson==" + bannerJson);
        if (!TextUtils.isEmpty(bannerJson)) {
            bannerInfo = new Gson().fromJson(bannerJson, BannerDetailInfo.class);
            if (bannerInfo != null && bannerInfo.getScreen() != null && (bannerInfo.getScreen().size() != 0)) {
                if (bannerInfo.getScreen().get(0).getCategory() == 4 || bannerInfo.getScreen().get(0).getCategory() == 5) {
                    setSplashMode(true);
                } else {
                    showBannerAd(bannerInfo.getScreen().get(0));
                }
            } else {
                setSplashMode(true);
            }
        } else {
            setSplashMode(true);
        }
    }

    private void setSplashMode(boolean isSplash) {
        yiLogo.setVisibility(isSplash ? View.VISIBLE : View.GONE);
        skipText.setVisibility(isSplash ? View.GONE : View.VISIBLE);
        copyrightText.setVisibility(isSplash ? View.VISIBLE : View.GONE);
        if (isSplash) {
            splashImage.setImageResource(R.drawable.splash_default);
            splashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateNext(getIntent());
                }
            }, 1000);
        }
    }

    /**
     * The parameter hides the bannerInfo field. A tap stops the countdown, navigates, and then
     * passes this entry to AdsManager.handleBannerClick.
     */
    private void showBannerAd(final BannerDetailInfo.BannerDetailBean bannerInfo) {
        if (bannerInfo != null) {
            loadSplashImage(bannerInfo.getImg());
            splashImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    countdownTimer.cancel();
                    navigateNext(getIntent());
                    AdsManager.handleBannerClick(getScopeProvider(), SplashActivity.this, bannerInfo);
                }
            });
        }
    }

    /**
     * A delay of 0 fires the first tick at once, then one every 1000 ms. A java.util.Timer cannot
     * take new tasks after cancel, and a TimerTask can be scheduled only once, so this may run at
     * most once per activity and before any cancel.
     */
    private void startCountdown() {
        countdownTimer.schedule(countdownTask, 0L, 1000L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skip the splash when opened from a push message or brought back to front
        if (!handlePushIntent(getIntent()) && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            setContentView(R.layout.activity_splash);
            initViews();
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            // Banner data is fetched only for a logged-in user. prepareBanner runs either way and
            // uses whatever was cached before.
            if (userInfo.isLoggedIn()) {
                loadSplashBanner();
            }
            prepareBanner();
            connectDevices();
            loadServerConfig();
            checkStoreUpdate();
            AdsManager.getInstance().loadAds();
            loadAds();
            // User info is read again after the startup calls. For a logged-out user, push is
            // unregistered after 1 s and registered again after 2 s, in that order, using the
            // application context.
            userInfo = UserManager.getInstance().getUserInfo();
            final Context context = getApplicationContext();
            if (!userInfo.isLoggedIn()) {
                doInUI(new Runnable() {
                    @Override
                    public void run() {
                        MiPushHelper.unregisterMiPush(context);
                    }
                }, 1000);
                doInUI(new Runnable() {
                    @Override
                    public void run() {
                        MiPushHelper.registerPush(context);
                    }
                }, 2000);
            }
            CameraManagerProxy.loadP2pInfo(this);
            StatisticHelper.reportClickEvent(this, StatisticHelper.ClickEvent.PAGE_SPLASH);
        } else {
            AntsLog.d("MiMessageReceiver", "---SplashActivity : onCreate :  finish ");
            // This finish also covers the push case, in which navigateNext has already started the
            // next screen and finished once.
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels both the Timer and its task and drops the timer. It removes any pending
        // logo-mode exit so no screen is started after destruction, and it recycles splashBitmap
        // if one is held.
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTask.cancel();
            countdownTimer = null;
        }
        splashHandler.removeCallbacksAndMessages(null);
        if (splashBitmap != null) {
            splashBitmap.recycle();
            splashBitmap = null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Builds the next screen's intent, copying "yps_extra" from the given intent when present,
     * starts that screen, and finishes this activity. When the USER_IS_WEEK_PASSWORD preference is
     * set, a logged-in user takes the logged-out path to login without logout being called. Login
     * is LoginPlatformActivity in the China region and LoginAreaSelectActivity elsewhere.
     */
    private void navigateNext(Intent saveintent) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        boolean isWeekPassword = PreferenceManager.getInstance().getBoolean("USER_IS_WEEK_PASSWORD");
        Intent intent = new Intent();
        if (saveintent != null && saveintent.hasExtra("yps_extra")) {
            intent.putExtra("yps_extra", saveintent.getStringExtra("yps_extra"));
        }
        if (userInfo.isLoggedIn() && !isWeekPassword) {
            // If the user info's binding check fails, the user is logged out here before going to
            // login, so the next launch also starts logged out.
            if (!userInfo.isXiaomiBound()) {
                AntsLog.d("SplashActivity", "User's userType or accessToken is not store, need to re-login.");
                UserManager.getInstance().logout(getApplicationContext());
                Class nCls = RegionManager.isChina() ? LoginPlatformActivity.class : LoginAreaSelectActivity.class;
                intent.setClass(this, nCls);
                startActivity(intent);
            } else {
                AntsLog.d("SplashActivity", "User is cached locally.");
                if (RegionFlags.isDefault) {
                    intent.setClass(this, openUserInfo ? UserInfoActivity.class : MainActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(this, openUserInfo ? UserInfoActivity.class : MainActivity.class);
                    startActivity(intent);
                }
            }

        } else {
            AntsLog.d("SplashActivity", "User is empty.");
            String selectedCountry = getHelper().readStringPref("LoginSelectedCountry");
            if (RegionManager.isChina() || !TextUtils.isEmpty(selectedCountry)) {
                Class nCls = RegionManager.isChina() ? LoginPlatformActivity.class : LoginAreaSelectActivity.class;
                intent.setClass(this, nCls);
                startActivity(intent);
            } else {
                intent.setClass(this, LoginAreaSelectActivity.class);
                startActivity(intent);
            }

        }
        // Runs on every path, so each call ends the splash after starting exactly one screen.
        finish();
    }
}
