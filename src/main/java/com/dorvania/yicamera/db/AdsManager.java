/*
 * Keeps the app's ad state and turns taps on ads, banners and link strings into navigation. A
 * lazily created singleton holds the ad list and the single floating ad. loadAds fills the
 * floating ad from AdsDbManager, so it must run before showFloatingAd can show anything. The
 * dialog's tap goes to handleUrlClick, which matches the string against fixed app schemes and
 * region-specific pages. Banner taps go through handleBannerClick, which reports the click and
 * then branches on the banner category into openNativePage, purchase screens,
 * openWeixinMiniProgram or a plain view intent. Remote requests are tied to a ScopeProvider
 * through AutoDispose.
 */
package com.dorvania.yicamera.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SplashActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.activity.camera.connection.CameraTypeSelectActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareMessageActivity;
import com.dorvania.yicamera.activity.message.MessageAlertVideoPlayActivity;
import com.dorvania.yicamera.activity.message.NotificationActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.view.BannerView;
import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.h5.H5Activity;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.cloud.e911.E911Manager;
import com.syvolin.cloud.newCloud.activity.ChinaPurchaseActivity;
import com.syvolin.cloud.newCloud.activity.CloudManagementActivity;
import com.syvolin.cloud.newCloud.activity.InternationalPurchaseActivity;
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo;
import com.syvolin.cloud.newCloud.bean.E911Info;
import com.syvolin.cloud.newCloud.download.CloudApiManager;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;
import com.syvolin.yiplayer.ui.MutiPlayerActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Callers reach the instance members through getInstance; the static helpers need only an Activity
 * and the tapped data.
 */
public class AdsManager {

    /**
     * Created on the first getInstance call and reused after that, so every caller shares the same
     * adsList and floatingAd.
     */
    private static AdsManager instance;

    /**
     * The activity must be a BaseActivity, or the cast throws ClassCastException. The loading
     * indicator stays up until onNext runs on the main thread. The fetched E911Info is not read;
     * the request only has to complete before the purchase page opens with reloading turned on.
     * AutoDispose ends the subscription with the activity's scope.
     */
    private static void startE911Buy(Activity activity) {
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.showLoading();
        E911Manager.instance.requestE911Info()
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(baseActivity.getScopeProvider()))
                .subscribe(new BaseObserver<E911Info>() {
                    @Override
                    public void onNext(E911Info e911Info) {
                        baseActivity.dismissLoading();
                        E911Manager.instance.setReloadBuyPage(true);
                        E911Manager.instance.onE911Clicked(baseActivity, "", null, 0);
                    }
                });
    }


    /**
     * Sends the banner id to the cloud API and ignores the response string. The subscription is
     * bound to the caller's scope, so it stops when that scope ends.
     */
    public static void reportAdClick(ScopeProvider scopeProvider,String id) {
        CloudApiManager.getInstance().getCloudString(id).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(scopeProvider)).subscribe(new BaseObserver<String>() {

            @Override
            public void onNext(String result) {

            }
        });
    }


    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /**
     * Null until setAdsList is called; only that method assigns it.
     */
    private List<AdsInfo> adsList;
    /**
     * Set by loadAds to the first type-1 ad. It keeps its previous value when the database returns
     * no type-1 ads.
     */
    private AdsInfo floatingAd;

    private AdsManager() {
    }

    /**
     * True only when a user is logged in, the account is bound, and the USER_IS_WEEK_PASSWORD
     * preference is false. handleUrlClick uses it to gate the H5 cloud page and the share-message
     * screen.
     */
    private static boolean isWeekPasswordPending() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        boolean isWeekPasswordSet = PreferenceManager.getInstance().getBoolean("USER_IS_WEEK_PASSWORD");
        return userInfo != null && userInfo.isLoggedIn()
                && userInfo.isXiaomiBound()
                && !isWeekPasswordSet;
    }

    private static boolean isYiUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String pattern = "^https?://www.(home-cn|home-intl).example/((home/)?mobile|CloudApp)(.)*";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(url);
        return m.matches();
    }

    /**
     * First tries to bring up the com.tencent.mm app. If the package is not installed, the launch
     * intent is null, getComponent throws, and the catch only shows a toast. The mini-program
     * request below is sent in both cases, with data as the page path.
     */
    public static void openWeixinMiniProgram(Activity context,String data) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName cn = launchIntent.getComponent();
            intent.setComponent(cn);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.cloud_order_pay_no_install_weixin, Toast.LENGTH_SHORT).show();
        }
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");

        // userName names the target mini program and path is the page inside it.
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_USER_NAME";

        // 可选打开 开发版，体验版和正式版
        req.path = data;
        // Always asks for the release build of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        wxApi.sendReq(req);
    }



    @SuppressLint("CheckResult")
    public static void handleUrlClick(final Activity context, String data) {
        // Null or empty input returns before any intent is built.
        if(TextUtils.isEmpty(data)){
            return;
        }
        data = data.trim();
        Intent intent = new Intent();
        // Both "mp4" and "MP4" are accepted; mixed case such as ".Mp4" is not. If no app can play
        // the video, startActivity throws and the catch only prints the stack trace.
        if (data.endsWith(".mp4") || data.endsWith(".MP4")) {
            try {
                Intent videoIntent = new Intent("android.intent.action.VIEW");
                videoIntent.setDataAndType(Uri.parse(data), "video/mp4");
                context.startActivity(videoIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (data.equals("yihomecn://cloudstorage/product")) {
            intent.setClass(context, InternationalPurchaseActivity.class);
            intent.putExtra("path", ServerUrls.getCloudBuyUrl());
            context.startActivity(intent);
        } else if (data.equals("yihomecn://e911buy")) {
            // Outside the US region the tap is dropped, and the statistics event is not reported
            // either.
            if (!E911Manager.instance.isUsRegion()) {
                return;
            }
            StatisticHelper.reportEvent(context, "Home_Banner_e911", new HashMap<String, String>());
            // Same flow as startE911Buy, with the same requirement that context is a BaseActivity.
            BaseActivity baseActivity = (BaseActivity) context;
            baseActivity.showLoading();
            E911Manager.instance.requestE911Info()
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(baseActivity.getScopeProvider()))
                    .subscribe(new BaseObserver<E911Info>() {
                        @Override
                        public void onNext(E911Info e911Info) {
                            baseActivity.dismissLoading();
                            E911Manager.instance.setReloadBuyPage(true);
                            E911Manager.instance.onE911Clicked(baseActivity, "", null, 0);
                        }
                    });
        } else if ((data.equals("yihomecn://cloudstorage/product")
                || isYiUrl(data))
                && isWeekPasswordPending()) {
            // From the alert video player, H5Activity starts without a path extra.
            if (context instanceof MessageAlertVideoPlayActivity) {
                intent.setClass(context, H5Activity.class);
            } else {
                // An http link is used as it is; otherwise the region decides the default page.
                // "?lang=" plus the locale is always appended. From SplashActivity,
                // "&flashscreen=true" follows, so the result ends in
                // "?lang=<locale>&flashscreen=true".
                String path;
                if (data.startsWith("http")) {
                    path = data;
                } else if(RegionManager.isChina()) {
                    path = "http://www.home-cn.example/home/mobile/cloud.html";
                } else {
                    path = "https://www.home-intl.example/newapi/#/cloudApp1";
                }
                path += "?lang=" + RegionManager.resolveLocale();
                if (context instanceof SplashActivity) {
                    path += "&flashscreen=true";
                }
                intent.setClass(context, H5Activity.class);
                intent.putExtra("path", path);
            }
            context.startActivity(intent);
        } else if (data.equals("yihomecn://notification") && isWeekPasswordPending()) {
            intent.setClass(context, DeviceShareMessageActivity.class);
            context.startActivity(intent);
        } else if (data.equals("yihomecn://shop")) {
            // The shop page depends on the region. China gets a page with no lang parameter. The
            // USA and every other region get separate pages, each with "?lang=" and the resolved
            // locale.
            WebViewActivity.launch(context, "", (RegionManager.isChina() ? "http://www.home-cn.example/shopping/index.html" :
                    ((RegionManager.isUsa()) ? ("http://www.home-intl.example/amazon/index.html?lang=" + RegionManager.resolveLocale()) :
                            ("http://www.home-intl.example/aliexpress/index.html?lang=" + RegionManager.resolveLocale()))));
        } else if (data.startsWith("http")) {
            Uri uri = Uri.parse(data);
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);
            context.startActivity(intent);
        }
    }


    // 云广告 照片 跳转
    public static void handleBannerClick(ScopeProvider scopeProvider, Activity context, BannerDetailInfo.BannerDetailBean bannerDetailBean) {
        // A null bean or empty URL returns before any reporting, so only taps with a URL are
        // counted.
        if (bannerDetailBean==null || TextUtils.isEmpty(bannerDetailBean.getUrl())) {
            return;
        }
        Log.i("TAG", "-getCategory-" + bannerDetailBean.getCategory());
        Log.i("TAG", "-getUrl-" + bannerDetailBean.getUrl());
        // The click is reported twice: to the cloud API by id, and to the statistics helper with
        // the image and URL.
        reportAdClick(scopeProvider,String.valueOf(bannerDetailBean.getId()) );
        StatisticHelper.reportEventWithImage(context, bannerDetailBean.getId(), bannerDetailBean.getImg(), bannerDetailBean.getUrl(),YiEvent.MainAdCardClick);
        Intent intent = new Intent();

        // Category 1 opens the URL through the system unless it contains "cloudBuy". startActivity
        // failures are caught and only logged.
        if (bannerDetailBean.getCategory() == 1) {
            if (TextUtils.isEmpty(bannerDetailBean.getUrl())) {

            } else if (bannerDetailBean.getUrl().contains("cloudBuy")) {
                CloudManager.getInstance().openDefaultPurchase();
            } else {
                try {
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse(bannerDetailBean.getUrl()));
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (bannerDetailBean.getCategory() == 2) {
            if (TextUtils.isEmpty(bannerDetailBean.getUrl())) {

            } else if (bannerDetailBean.getUrl().contains("cloudBuy")) {
                CloudManager.getInstance().openDefaultPurchase();
            } else {
                intent.setClass(context, ChinaPurchaseActivity.class);
                intent.putExtra("path", bannerDetailBean.getUrl());
                context.startActivity(intent);
            }
        } else if (bannerDetailBean.getCategory() == 3) {
            // 原生页面
            if (TextUtils.isEmpty(bannerDetailBean.getUrl())) {

            } else {
                // Category 3 maps the URL to an app screen; see openNativePage.
                AdsManager.openNativePage(context, bannerDetailBean.getUrl());
            }
        } else if (bannerDetailBean.getCategory() == 4) {
            if (TextUtils.isEmpty(bannerDetailBean.getUrl())) {

            } else if (bannerDetailBean.getUrl().contains("cloudBuy")) {
                CloudManager.getInstance().openDefaultPurchase();
            } else {
                intent.setClass(context, ChinaPurchaseActivity.class);
                intent.putExtra("path", bannerDetailBean.getUrl());
                context.startActivity(intent);
            }
        } else if (bannerDetailBean.getCategory() == 5) {
            if (TextUtils.isEmpty(bannerDetailBean.getUrl())) {

            } else if (bannerDetailBean.getUrl().contains("cloudBuy")) {
                CloudManager.getInstance().openDefaultPurchase();
            } else {
                intent.setClass(context, ChinaPurchaseActivity.class);
                intent.putExtra("path", bannerDetailBean.getUrl());
                context.startActivity(intent);
            }
        }else if (bannerDetailBean.getCategory() == 6) {
            // Category 6 acts only when the URL contains "wx_xcx". Without "path" it falls to the
            // plain link handling further down.
            if (TextUtils.isEmpty(bannerDetailBean.getUrl())|| !bannerDetailBean.getUrl().contains("wx_xcx")) {

            } else if (bannerDetailBean.getUrl().contains("path")) {
                if (bannerDetailBean.getUrl().contains("url")) {
                    // When both "path" and "url" appear, only the text between "path=" and "?url"
                    // is Base64-decoded and sent as the mini-program path.
                    String base64Path = extractBetween(bannerDetailBean.getUrl(), "path=", "?url");
                    if (TextUtils.isEmpty(base64Path)) {

                    } else {
                        // Flag 0 is Base64.DEFAULT. Input that is not valid Base64 makes decode
                        // throw IllegalArgumentException, which is not caught here.
                        String path = new String(android.util.Base64.decode(base64Path, 0));
                        Log.i("TAG", "跳转URL：" + path);
                        openWeixinMiniProgram(context,path);
                    }
                }else {
                    // Everything after the first "path=" is kept, and replace then removes every
                    // "path=" in it. For example, "wx_xcx?path=P" gives "P".
                    String base64Path = bannerDetailBean.getUrl().substring(bannerDetailBean.getUrl().indexOf("path=")).replace("path=","");
                    if (TextUtils.isEmpty(base64Path)) {

                    } else {
                        String path = new String(android.util.Base64.decode(base64Path, 0));
                        Log.i("TAG", "跳转URL：" + path);
                        openWeixinMiniProgram(context,path);
                    }
                }
            }else {
                // A URL that contains "url" but not "url=" matches nothing and does nothing.
                if (bannerDetailBean.getUrl().contains("url")) {
                    if (bannerDetailBean.getUrl().contains("url=")){
                       // The text after the first "url=" is used as is when it starts with "http",
                       // and is otherwise treated as Base64. The view intent is only sent when the
                       // resulting text contains "http".
                       String  base64Path = bannerDetailBean.getUrl().substring(bannerDetailBean.getUrl().indexOf("url=") + 4);
                        Log.i("TAG", "url :" + base64Path);
                        String path = base64Path.startsWith("http") ? base64Path : new String(android.util.Base64.decode(base64Path, 0));
                        Log.i("TAG", "decodedPath :" +path);
                        if (path.contains("http")){
                            intent.setAction("android.intent.action.VIEW");
                            intent.setData(Uri.parse(path));
                            context.startActivity(intent);
                        }
                    }


                }
            }
        }
    }


    /**
     * Acts only when url contains "app_native". Each name is a substring test, and the first match
     * in this order wins. url must be non-null. The alert, cloud and profile tab branches cast
     * context to MainActivity, so they only work from that screen.
     */
    public static void openNativePage(Activity context, String url) {
        Intent intent = new Intent();
        if (url.contains("app_native")){
            if (url.contains("cloudBuyVC")) {
                CloudManager.getInstance().openDefaultPurchase();
            }else if (url.contains("e911CloudBuyVC")) {
               // Goes through startE911Buy, so context must also be a BaseActivity here.
               startE911Buy(context);
            }else if (url.contains("bindVC")) {
            intent.setClass(context, CameraTypeSelectActivity.class);
            context.startActivity(intent);
        } else if (url.contains("multiCameraVC")) {
            intent.setClass(context, MutiPlayerActivity.class);
            context.startActivity(intent);
        } else if (url.contains("liveVC")) {
            intent.setClass(context, PlayerActivity.class);
            context.startActivity(intent);
        } else if (url.contains("alertsVC")) {
            ( (MainActivity) (context)).selectTab(R.id.rbAlertTab);
        } else if (url.contains("cloudVC")) {
            ( (MainActivity) (context)).selectTab(R.id.rbCloudTab);
        } else if (url.contains("profileVC")) {
            ( (MainActivity) (context)).selectTab(R.id.rbMyTab);
        } else if (url.contains("cloudSettingVC")) {
            intent.setClass(context, CloudManagementActivity.class);
            context.startActivity(intent);
        } else if (url.contains("noticeVC")) {
            intent.setClass(context, NotificationActivity.class);
            context.startActivity(intent);
        }
    }
    }

    /**
     * Returns the text between the first occurrence of start and the first occurrence of end, or
     * "" if either is absent. For example, "wx_xcx?path=abc?url=x" with "path=" and "?url" gives
     * startIndex=7 and endIndex=15, so the result is "abc". If end first appears before start,
     * substring throws StringIndexOutOfBoundsException.
     */
    public static String extractBetween(String text, String start, String end) {
        int startIndex = text.indexOf(start);
        // end is searched from the start of text, not from after start, so an earlier occurrence
        // of end is the one used.
        int endIndex = text.indexOf(end);
        if (startIndex < 0) {
            return "";
        }
        if (endIndex < 0) {
            return "";
        }
        return text.substring(startIndex, endIndex).substring(start.length());
    }

    /**
     * Returns the list given to setAdsList, or null before that call.
     */
    public List<AdsInfo> getAdsList() {
        return adsList;
    }

    /**
     * Builds a new list on each call from the top banners only. Null data or a null top-banner
     * list gives an empty list. For example, a top banner with category 3 becomes BannerInfo(img,
     * "3", url).
     */
    public List<BannerView.BannerInfo> toBannerItems(BannerDetailInfo data) {
        List<BannerView.BannerInfo> banners = new ArrayList<>();
        if (banners.size() != 0) {
            banners.clear();
        }
        if (data != null) {
            if (data.getTopBanner() != null) {
                for (int i = 0; i < data.getTopBanner().size(); i++) {
                    banners.add(new BannerView.BannerInfo(data.getTopBanner().get(i).getImg(), String.valueOf(data.getTopBanner().get(i).getCategory()), data.getTopBanner().get(i).getUrl()));
                }
            }
        }
        return banners;
    }


    public AdsInfo getFloatingAd() {
        return floatingAd;
    }

    /**
     * deleteExpiredAds runs on the calling thread and returns the file paths of the removed ads.
     * Those files are deleted on a separate thread so the caller does not wait on disk I/O.
     */
    public void loadAds() {
        final List<String> expiredFiles = AdsDbManager.getInstance().deleteExpiredAds();
        if (expiredFiles != null && !expiredFiles.isEmpty()) {
            new Thread() {

                @Override
                public void run() {
                    // Empty paths and files that no longer exist are skipped. The result of delete
                    // is not checked.
                    for (String filePath : expiredFiles) {
                        if (!TextUtils.isEmpty(filePath)) {
                            AntsLog.d("AdsManager", " clear expired file " + filePath);
                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            }.start();
        }

        // Type 1 is the floating ad type that showFloatingAd also requires. Only the first row
        // returned is used.
        List<AdsInfo> floatings = AdsDbManager.getInstance().queryAds(1);
        if (floatings != null && !floatings.isEmpty()) {
            floatingAd = floatings.get(0);
        }
    }

    /**
     * The list is stored as given, and a null list throws in the loop below. If no entry has type
     * 4, including when the list is empty, stored type-4 ads are deleted from the database. For
     * example, types [1, 2] trigger the delete and types [1, 4] do not.
     */
    public void setAdsList(List<AdsInfo> adsList) {
        this.adsList = adsList;
        boolean hasType4 = false;
        for (AdsInfo ads : adsList) {
            if (ads.type == 4) {
                hasType4 = true;
                break;
            }
        }
        if (!hasType4) {
            // The delete runs on the io scheduler and emits once so the observer's onNext runs.
            // Nothing waits for it or uses its result.
            Observable.create(emitter -> {
                AdsDbManager.getInstance().deleteType4Ads();
                emitter.onNext("");
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new BaseObserver<Object>() {
                @Override
                public void onNext(Object s) {

                }

            });
        }
    }

    /**
     * 弹出弹窗广告
     */
    public void showFloatingAd(final BaseActivity activity) {
        // Shows the floating ad in a dialog, at most once per ad id. Nothing happens when the
        // activity or the loaded ad is null.
        if (activity == null) {
            return;
        }
        final AdsInfo adsInfo = AdsManager.getInstance().getFloatingAd();
        if (adsInfo == null) {
            return;
        }
        // -1 is the default before any ad has been shown, so the first valid type-1 ad passes
        // unless its id is -1. For example, a stored 7 with ad id 7 skips the dialog, and ad id 8
        // shows it and stores 8.
        int lastShowId = PreferenceManager.getInstance().getInt("ADS_LAST_SHOW_PIC", -1);

        if (lastShowId != adsInfo.id && adsInfo.isValid() && adsInfo.type == 1) {
            // Inflated without a parent because the dialog becomes its container.
            View contentView = LayoutInflater.from(activity).inflate(R.layout.floating_ads, null);

            final Dialog dialog = new Dialog(activity, R.style.YiDialogStyle);
            dialog.setContentView(contentView);
            dialog.setCancelable(true);

            contentView.findViewById(R.id.ibDismiss).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The image is loaded from the locally cached file, and only when the ad has a target
            // URL. Without one, the dialog shows only the dismiss button.
            if(!TextUtils.isEmpty(adsInfo.adsUrl) ) {
                ImageView ivFloatingAd = contentView.findViewById(R.id.ivFloatingAds);
                Glide.with(activity).load(adsInfo.localPath)
                        .into(ivFloatingAd);
                ivFloatingAd.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tap goes through the same routing as other link strings, then the
                        // dialog closes.
                        handleUrlClick(activity, adsInfo.adsUrl);
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
            // The window's padding, background and gravity are set after show.
            dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            //设置背景透明
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            //居中显示
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            // The id is stored only after the dialog is shown, so an ad that failed the checks can
            // still appear on a later call.
            PreferenceManager.getInstance().putInt("ADS_LAST_SHOW_PIC", adsInfo.id);
        }
    }

}
