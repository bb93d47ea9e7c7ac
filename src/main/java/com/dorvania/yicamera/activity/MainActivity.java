/*
 * Runs the app's main screen: a bottom radio-button tab bar whose camera-list, cloud-video, alert,
 * shop and profile fragments share one content container and are switched by hiding all of them
 * and showing or adding the one chosen. onCreate builds the view, restores the last tab, starts
 * background syncs and subscribes to EventBus streams. onResume asks for permissions, listens to
 * the accelerometer and routes any pending push message to a tab or screen. The fields
 * checkedTabId, currentDevice and pendingPushIntent carry state between these callbacks. A strong
 * shake opens a feedback prompt, and a logout event sends the user back to the login screens.
 */
package com.dorvania.yicamera.activity;

import android.Manifest.permission;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareActivity;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformActivity;
import com.dorvania.yicamera.activity.message.NotificationActivity;
import com.dorvania.yicamera.activity.user.FeedbackActivity;
import com.dorvania.yicamera.alert.AlertRepository2;
import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.base.AgreementManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserLanguageManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.base.TipViewHelper;
import com.dorvania.yicamera.base.PushServiceManager;
import com.dorvania.yicamera.base.AlertMessageStateManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.NotificationManager2;
import com.dorvania.yicamera.base.ActivityStack;
import com.dorvania.yicamera.base.MiPushHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.LoginSessionInfo;
import com.dorvania.yicamera.bean.TextHolder;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.deviceshare.DeviceMessagePushInfo;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.dorvania.yicamera.config.AdAlertManager;
import com.dorvania.yicamera.config.AdAnimationJson;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.config.CloudStorageJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config.UserAgreementConfig;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.db.AdsManager;
import com.dorvania.yicamera.db.AlertManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.db.InvitationDbManager;
import com.dorvania.yicamera.db.MessageDbManager;
import com.dorvania.yicamera.facetag.FaceTagManager;
import com.dorvania.yicamera.fragment.DeviceListFragment;
import com.dorvania.yicamera.fragment.NewAlertFragment;
import com.dorvania.yicamera.fragment.ShakeDialogFragment;
import com.dorvania.yicamera.fragment.ShopFragment;
import com.dorvania.yicamera.fragment.UserProfileFragment;
import com.dorvania.yicamera.j.SettingsFragmentListener;
import com.dorvania.yicamera.receiver.FlagHolder;
import com.dorvania.yicamera.receiver.MiMessageReceiver;
import com.dorvania.yicamera.service.AntsGalleryManagerService;
import com.dorvania.yicamera.service.SplashDownloadService;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.AppMarketUtil;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.util.ThreadPoolUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.uber.autodispose.AutoDispose;
import com.syvolin.babycam.BabyDiaryInfoActivity;
import com.syvolin.base.BaseMainActivity;
import com.syvolin.base.EventBus;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.model.IndexHolder;
import com.syvolin.base.model.Marker;
import com.syvolin.base.model.MediaItem;
import com.syvolin.base.model.PlaybackState;
import com.syvolin.base.model.Stub;
import com.syvolin.base.util.DisplayUtils;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.base.util.permission.PermissionListener;
import com.syvolin.base.util.permission.PermissionRouter;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.cloud.billing.PurchaseManager;
import com.syvolin.cloud.constants.CloudConstants;
import com.syvolin.cloud.newCloud.activity.CloudVideoDownloadActivity;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.device.DeviceConstants;
import com.syvolin.cloud.newCloud.fragment.CloudVideoFragment;
import com.syvolin.log.AntsLog;
import com.syvolin.yiplayer.ui.DoorbellTalkActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Acts as its own accelerometer listener for shake detection, as the tab group's change listener,
 * and as the cloud fragment's callback for choosing a device.
 */
public class MainActivity extends BaseMainActivity implements SensorEventListener,
         RadioGroup.OnCheckedChangeListener, CloudVideoFragment.DeviceSwitchCallback{

    /**
     * Time in ms of the last accelerometer sample that onSensorChanged processed. Samples that
     * arrive within 120 ms of it are dropped; the starting value of 0 lets the first sample
     * through.
     */
    private long lastShakeTime = 0;
    /**
     * The last processed acceleration components. They start at 0, so the first processed sample
     * is measured against a zero vector.
     */
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    /**
     * The tab fragments are created lazily on first selection, and null means not built yet.
     * initView nulls all of them so none is reused across a recreation.
     */
    private DeviceListFragment deviceListFragment;
    private CloudVideoFragment cloudVideoFragment;
    private UserProfileFragment userProfileFragment;
    private NewAlertFragment alertFragment;
    private ShopFragment shopFragment;
    /**
     * Container that TipViewHelper draws list and scene-setting tips into.
     */
    private ViewGroup userTipsLayout;

    private RadioGroup tabGroup;
    private RadioButton myTab, alertTab, cameraTab, cloudTab, shopTab;

    /**
     * Wall-clock ms at which the current tab was entered; reportTabResidence uses it to measure
     * time spent there. -1 means no start time, so nothing is reported. The value is saved and
     * restored with the instance state.
     */
    private long checkedTabTime = -1;
    /**
     * View id of the tab whose fragment is shown, or -1 for none. onCheckedChanged ignores a
     * selection equal to it, so -1 makes the first selection always proceed.
     */
    private int checkedTabId = -1;
    private boolean tipVisible = false;
    private boolean myTabHasDot = false;
    /**
     * Read once when the activity is built. handleMiPushIntent checks this copy's login state,
     * while saveLoginState fetches a fresh one.
     */
    private UserInfo userInfo = UserManager.getInstance().getUserInfo();
    /**
     * Launch or new intent that carried "yps_extra". It is handed once to MiMessageReceiver in
     * handleMiPushIntent and then cleared.
     */
    private Intent pendingPushIntent = null;
    private String[] storagePermissions = {
            permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Device the cloud tab opens with. It is set by onDeviceSelected, setCurrentDevice and a "uid"
     * extra in onNewIntent, and it may be null.
     */
    private DeviceInfo currentDevice = null;
    /**
     * Built lazily by the first cloud-download event and reused for every later one.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Intent feedbackIntent = new Intent();

    /**
     * Time of the first back press in portrait; a second press within 2000 ms exits.
     */
    private long lastBackPressTime;
    /**
     * Guard so only one shake feedback dialog is open at a time; every listener callback clears
     * it.
     */
    private boolean feedbackDialogShowing = false;
    /**
     * Threshold for the scaled speed computed in onSensorChanged, not a physical unit.
     */
    private int shakeThreshold = 3000;
    private SensorManager sensorManager = null;
    private Vibrator vibrator = null;
    /**
     * Once true, onResume stops asking for the storage and notification permissions. Only the
     * go-to-settings button in showPermissionSettingsDialog clears it.
     */
    private boolean permissionDeniedForever = false;

    /**
     * Kept so disposeSubscriptions can end each stream in onDestroy, in addition to the
     * AutoDispose scope they are bound to.
     */
    Disposable pushEventDisposable;
    Disposable cloudDownloadDisposable;
    Disposable markerDisposable;
    Disposable removeTipDisposable;
    Disposable logoutDisposable;

    /**
     * Shared by the storage request (code 109) and the notification request (code 130). Only a
     * denial is acted on.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(int requestCode) {
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> deniedList) {
            // A permission counts as permanently denied when it is in the denied list and the
            // system no longer offers a rationale. && binds tighter than ||, so either storage
            // permission alone can set the flag. A denied notification permission is not checked
            // on this path.
            if (deniedList.contains(permission.READ_EXTERNAL_STORAGE) && !PermissionHelper.shouldShowRationale(MainActivity.this, permission.READ_EXTERNAL_STORAGE) ||
                    deniedList.contains(permission.WRITE_EXTERNAL_STORAGE) && !PermissionHelper.shouldShowRationale(MainActivity.this, permission.WRITE_EXTERNAL_STORAGE)) {
                permissionDeniedForever = true;
                // The settings dialog appears only on Android 9 and lower. From Android 10 on,
                // hasStoragePermission reports true without asking, so storage is never requested
                // there.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    showPermissionSettingsDialog();
                }
            }
        }
    };

    /**
     * From Android 10 (Q) on this returns true without checking, so onResume never requests the
     * storage permissions on those versions.
     */
    private boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            || PermissionHelper.hasPermissions(this, storagePermissions);
    }



    /**
     * Shows the rating prompt only when three stored conditions hold: not rated yet, more than
     * 1209600000 ms (14 days) since the prompt was last shown, and at least 5 successful connects.
     * For example, a prompt last shown 10 days ago fails the interval test and nothing happens.
     */
    private void showRateDialogIfNeeded() {
        boolean isAppRated = PreferenceManager.getInstance().getBoolean("IS_APP_RATED_BY_USER", false);
        long lastDialogShowTime =  PreferenceManager.getInstance().getLong("LAST_RATE_DIALOG_SHOWN_TIME", 0L);
        int connectSucCount = PreferenceManager.getInstance().getInt("COUNT_OF_SUCCESS_CONNECT", 0);
        boolean rateIntervalPassed = (System.currentTimeMillis() - lastDialogShowTime) > 1209600000L;

        if (!isAppRated && rateIntervalPassed && connectSucCount >= 5) {

            // With no market app installed it returns before recording a show time, so the same
            // check runs again on the next launch.
            ArrayList<String> installedMarketApps = AppMarketUtil.getMarketAppPackages(this);
            if (installedMarketApps == null || installedMarketApps.size() == 0) {
                AntsLog.d("MainActivity", "can not find any installed market app ");
                return;
            }

            AntsLog.d("MainActivity", "installed market app "+ installedMarketApps.toString());
            getHelper()
                    .showDialog(getString(R.string.yilife_rate_dialogue), getString(R.string.system_notReally),
                            getString(R.string.rate_dialog_right_btn_text),
                            new OnDialogButtonClickListener() {

                                @Override
                                public void onDialogLeftBtnClick(SimpleDialog dialog) {}
                                @Override
                                public void onDialogRightBtnClick(SimpleDialog dialog) {
                                    String appMarketPackage;
                                    String appPackageName;
                                    // Outside China it opens the Play Store package with this
                                    // app's own package name. In China it passes a fixed package
                                    // name and an empty market package, leaving the choice to
                                    // AppMarketUtil.
                                    if(!RegionManager.isChina()){
                                        appPackageName = getPackageName();
                                        appMarketPackage = "com.android.vending";
                                    }else{
                                        appPackageName = "com.dorvania.yicamera";
                                        appMarketPackage = "";
                                    }
                                    AppMarketUtil.openMarketDetail(MainActivity.this, appPackageName, appMarketPackage);
                                    // The rated flag is set as soon as the right button is tapped,
                                    // which stops the prompt for good. The left button does
                                    // nothing, so the prompt can come back after another 14 days.
                                    PreferenceManager.getInstance().putBoolean("IS_APP_RATED_BY_USER", true);
                                }
                            });
            // The show time is recorded when the dialog is requested, not when the user answers
            // it.
            PreferenceManager.getInstance().putLong("LAST_RATE_DIALOG_SHOWN_TIME", System.currentTimeMillis());
        }
    }

    /**
     * Fetches Firebase Remote Config at most once every 2 hours (7200000 ms). The query time is
     * stored before the fetch starts, so a failed fetch still waits out the full interval.
     */
    private void fetchRemoteConfig() {
        long lastQueryTime = PreferenceManager.getInstance().getLong("QUERY_REMOTE_CONFIG_TIME");
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastQueryTime < 7200000){ /*2 hour*/
            return;
        }
        PreferenceManager.getInstance().putLong("QUERY_REMOTE_CONFIG_TIME", currentTime);
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defautls);
        // fetch(0) sets a zero cache expiry, so every call that passes the 2-hour throttle goes to
        // the server.
        remoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                    AntsLog.D("getRemoteConfig get remote config success");
                } else {
                    AntsLog.D("getRemoteConfig exception:"+task.getException().toString());
                }
                // Runs after both success and failure; after a failure it reads the previously
                // activated or default value. The value works as a percentage: nextInt(100) gives
                // 0 to 99, so a percent of 30 yields true for 30 of the 100 outcomes. 0 never
                // yields true, and 100 or more always does.
                long percent = remoteConfig.getLong("uploadMIPushLog");
                int randomPercent = new Random().nextInt(100);
                boolean result = (randomPercent < percent);
                PreferenceManager.getInstance().putBoolean("DEVICE_UPLOAD_MI_REGISTER_LOG", result);
                AntsLog.D("getRemoteConfig remote config uploadMIPushLog:"+percent+",random:"+randomPercent);
            }
        });
    }

    /**
     * Subscribes to five EventBus event types. Each is delivered on the main thread, bound to the
     * activity's AutoDispose scope and kept in its own field: IndexHolder triggers logout, Stub
     * redraws tips, MediaItem carries push data, DeviceConstants signals a cloud download, and
     * Marker counts a photo.
     */
    private void subscribeEvents() {
        logoutDisposable = EventBus.getInstance().observe(IndexHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(index -> {
                    AntsLog.d("MainActivity", "rxbus call LogoutEvent");
                    MainActivity.this.handleLogoutEvent(index);
                });
        removeTipDisposable = EventBus.getInstance().observe(Stub.class)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(stub -> {
                    AntsLog.d("MainActivity", "rxbus call RemoveAddTipEvent");
                    // Tips are redrawn only while the tip flag is set and the camera tab is the
                    // one shown.
                    if (tipVisible && checkedTabId == R.id.rbCameraTab) {
                        new TipViewHelper().showListTips(this, userTipsLayout, 0);
                    }
                });
        pushEventDisposable = EventBus.getInstance().observe(MediaItem.class)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(mReceiveMiPushEvent -> {
                    AntsLog.d("MainActivity", "rxbus call ReceiveMiPushEvent");
                    MainActivity.this.handleMiPushEvent(mReceiveMiPushEvent);
                });
        cloudDownloadDisposable = EventBus.getInstance().observe(DeviceConstants.class)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(mDevDownloadEvent -> {
                    // The notification is built only once. Every later event re-posts the same
                    // builder under id 1001, which replaces the shown notification instead of
                    // adding another. The progress bar stays at 0 of 100 because nothing here
                    // updates it.
                    if(notificationManager==null){
                        Intent intent = new Intent(MainActivity.this, CloudVideoDownloadActivity.class);
                        // The string resource id doubles as the PendingIntent request code. From
                        // Android 12 (S) on, FLAG_IMMUTABLE is passed because a mutability flag is
                        // required there.
                        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, R.string.app_name, intent,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                        String contentTitle = getString(R.string.cloud_videoDownloading_tryLater);
                        String contentText = getString(R.string.cloud_videoTransmission);
                        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationBuilder = new NotificationCompat.Builder(MainActivity.this);
                        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
                        notificationBuilder.setWhen(System.currentTimeMillis());
                        notificationBuilder.setContentIntent(pendingIntent);
                        notificationBuilder.setContentTitle(contentTitle);
                        notificationBuilder.setContentText(contentText);
                        notificationBuilder.setProgress(100, 0, false);
                        notificationBuilder.setAutoCancel(true);
                    }
                    notificationManager.notify(1001, notificationBuilder.build());
                });
        markerDisposable = EventBus.getInstance().observe(Marker.class)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(mark -> AlbumManager.getInstance().incrementPhotoCount());
    }

    /**
     * Fetches the invitations where this user is the invitee, merges their read flags with the
     * local database and replaces the stored rows. A failed, null or empty result returns early
     * and leaves the local rows as they were.
     */
    private void syncInvitations() {
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee(new DeviceShareManager.ResultCallback<List<InvitationInfoInvitee>>() {
            @Override
            public void onResult(boolean success, int resultCode, List<InvitationInfoInvitee> result) {
                if (!success || result == null || result.size() == 0) {
                    return;
                }
                // 同步数据库时，将之前读过的标记为已读。
                List<InvitationInfoInvitee> localDBInvitations = InvitationDbManager.getInstance().getAllInvitations();
                for (int i = 0; i < result.size(); i++) {
                    String uid = result.get(i).cameraUid;
                    // Any invitation not in state 1 is forced to read. For state 1, the local row
                    // with the same cameraUid supplies the read flag; without a match the server
                    // value stays. For example, a pending invitation for uid A that was read
                    // locally keeps read=1 even if the server sends 0. If several local rows share
                    // a uid, the last one wins.
                    if (result.get(i).state != 1) {
                        // 已处理的邀请都设置为已读
                        result.get(i).read = 1;
                    }
                    for (int m = 0; m < localDBInvitations.size(); m++) {
                        if (uid.equals(localDBInvitations.get(m).cameraUid) && result.get(i).state == 1) {
                            // 可知如果状态为待处理，以客户端为准，不以服务端为准
                            result.get(i).read = localDBInvitations.get(m).read;
                        }
                    }
                }

                // Clearing before saving makes the server list the whole new content, so local
                // invitations missing from it are dropped.
                InvitationDbManager.getInstance().clearInvitations();
                InvitationDbManager.getInstance().saveInvitations(result);
                // When the profile tab has never been opened the fragment is null and no refresh
                // happens; it loads fresh data when first built.
                if (userProfileFragment != null) {
                    userProfileFragment.updateMainActivity();
                }
            }
        });
    }

    /**
     * Works in seconds. The query starts at the stored next-login time for this user, or 7948800 s
     * (92 days) back when none is stored, and ends now. For example, now = 1,000,000,000 with
     * nothing stored gives a start of 992,051,200. The profile fragment is refreshed only when
     * records come back.
     */
    private void refreshLoginRecords() {
        long currentTime = System.currentTimeMillis() / 1000;
        long lastLoginTime = MessageDbManager.getInstance().getLoginTable().getNextLoginTime(userInfo.getUserName());
        long startTime;
        if (lastLoginTime > 0) {
            startTime = lastLoginTime;
        } else {
            startTime = currentTime - 7948800L;
        }
        long endTime = currentTime;
        NotificationManager2.getInstance().getLoginInfos("", startTime, endTime, 0, 1,
                new NotificationManager2.ListResultCallback<List<LoginSessionInfo>>() {
                    @Override
                    public void onResult(boolean success, int resultCode, List<LoginSessionInfo> result, int totalSize) {
                        // Short-circuiting keeps result.isEmpty() from running unless the call
                        // succeeded and the fragment exists.
                        if (success && MainActivity.this.userProfileFragment != null && !result.isEmpty()) {
                            MainActivity.this.userProfileFragment.updateMainActivity();
                        }
                    }
                });
    }

    /**
     * Binds the tab views, then removes every tab fragment the FragmentManager restored after a
     * recreation. The fragment fields are reset to null, so without this removal onCheckedChanged
     * would add new instances while the restored copies stayed in the container.
     */
    private void initView() {
        tabGroup = findView(R.id.rgMainTab);
        tabGroup.setOnCheckedChangeListener(this);
        userTipsLayout = findViewById(R.id.llUserTips);
        cameraTab = findView(R.id.rbCameraTab);
        cloudTab = findView(R.id.rbCloudTab);
        alertTab = findView(R.id.rbAlertTab);
        myTab = findView(R.id.rbMyTab);
        shopTab = findView(R.id.rbShopTab);
        FragmentManager fm = this.getSupportFragmentManager();
        List<Fragment> fragmentList = fm.getFragments();
        AntsLog.d("MainActivity", "initView fragments:" + fragmentList);
        if (fragmentList != null && fragmentList.size() > 0) {
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof CloudVideoFragment) {
                    transaction.remove(fragment);
                } else if (fragment instanceof NewAlertFragment) {
                    transaction.remove(fragment);
                } else if (fragment instanceof ShopFragment) {
                    transaction.remove(fragment);
                } else if (fragment instanceof UserProfileFragment) {
                    transaction.remove(fragment);
                } else if (fragment instanceof DeviceListFragment) {
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }
        cloudVideoFragment = null;
        userProfileFragment = null;
        alertFragment = null;
        deviceListFragment = null;
        shopFragment = null;
        // Resetting to -1 keeps the selectTab call that follows in onCreate from being ignored by
        // the equality check in onCheckedChanged.
        checkedTabId = -1;
        // The shop tab is visible only in the Japan region and is GONE everywhere else.
        if (RegionManager.isJapan()) shopTab.setVisibility(View.VISIBLE);
        else shopTab.setVisibility(View.GONE);
    }

    /**
     * Limits the notification permission request to once per activity instance, since onResume
     * calls requestNotificationPermission on every resume.
     */
    private boolean postNotificationRequested = false;

    /**
     * Acts only on Android 13 (TIRAMISU) and newer, and only while POST_NOTIFICATIONS is not
     * granted. It uses request code 130 with the shared listener.
     */
    private void requestNotificationPermission() {
        AntsLog.e("MainActivity", "requireNotificationPermission ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !PermissionHelper.hasPermissions(MainActivity.this, permission.POST_NOTIFICATIONS)) {
            if (!postNotificationRequested){
                postNotificationRequested = true;
                PermissionHelper.getInstance(MainActivity.this)
                        .requestPermissions(MainActivity.this, 130, permissionListener, permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * The first call only clears the SHOW_MAIN_TIPS flag. Later calls, outside China, check for an
     * agreement update, so that check never runs on the launch that clears the flag.
     */
    private void showMainTips() {
        boolean showTips = PreferenceManager.getInstance().getBoolean("SHOW_MAIN_TIPS", true);
        if (showTips) {
            onMainTipsShown();
        } else if (!RegionManager.isChina()) {
            checkAgreementUpdate();
        }
    }

    /**
     * Asks the server whether the user agreement changed; non-null data shows a dialog with the
     * agreement and privacy links, null data does nothing. Cancel logs out and finishes the
     * activity. Agree submits acceptance value 1 behind a loading indicator that is dismissed on
     * success and on failure alike.
     */
    private void checkAgreementUpdate() {
        AgreementManager.getInstance().checkAgreementUpdate(new Callback2<TextHolder>() {
            @Override
            public void onSuccess(int errorCode, TextHolder dataT) {
                if (dataT != null) {
                    UserAgreementConfig config = ConfigStore.getAdsAlertJson();
                    // The hint string is formatted with the agreement and privacy URLs and then
                    // parsed as HTML, so the links render in the dialog.
                    Spanned agreementPrivacy = Html.fromHtml(getString(R.string.account_login_agreementHint,
                            config.agreementUrl,
                            config.privacyUrl));
                    getHelper().showSpannedDialog(getString(R.string.account_login_agreementUpdate)
                            , agreementPrivacy, getString(R.string.account_login_agreementCancel),
                            getString(R.string.account_login_agreementAgree), false, new OnDialogButtonClickListener() {
                                @Override
                                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                                    UserManager.getInstance().logout(MainActivity.this);
                                    finish();
                                }

                                @Override
                                public void onDialogRightBtnClick(SimpleDialog dialog) {
                                    showLoading();
                                    AgreementManager.getInstance().submitAgreement(1, new Callback2<Boolean>() {
                                        @Override
                                        public void onSuccess(int errorCode, Boolean data) {
                                            dismissLoading();
                                        }

                                        @Override
                                        public void onFailure(int errorCode, Bundle userData) {
                                            dismissLoading();
                                        }
                                    });
                                }
                            });
                }

            }

            @Override
            public void onFailure(int errorCode, Bundle userData) {

            }
        });
    }

    private void onMainTipsShown() {
        PreferenceManager.getInstance().putBoolean("SHOW_MAIN_TIPS", false);
    }

    /**
     * MediaItem fields carry push data here: subtitle is the push type, title the sub-type, size
     * the alert time and path the device uid. An empty type is ignored.
     */
    private void handleMiPushEvent(MediaItem event) {
        String type = event.getSubtitle();
        String subType = event.getTitle();
        if (TextUtils.isEmpty(type)) {
            return;
        }
        // Login pushes and share pushes with sub-type "1" mark the My tab with a dot. setMyTabDot
        // stores the dot, so refreshMyTabIcon in onResume keeps showing it.
        if (type.equals("login") || (type.equals("share") && subType.equals("1"))) {
            if (!myTab.isChecked()) {
                myTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_main_tab_discover_dot, 0, 0);
            }
            setMyTabDot(true);
        }
        // These types are forwarded on EventBus as a PlaybackState(false) carrying the time, uid
        // and sub-type for other subscribers.
        if (type.equals("device_bind") || type.equals("256") || type.equals("512") || type.equals("1024") || type.equals("1536")) {
            PlaybackState playbackState = new PlaybackState(false);
            playbackState.setTime(event.getSize());
            playbackState.setName(event.getPath());
            playbackState.setId(subType);
            EventBus.getInstance().post(playbackState);
        }
        // Type "0" with sub-type "9" opens the doorbell talk screen, but only when the app is in
        // the foreground and neither DoorbellTalkActivity nor PlayerActivity is already on top, so
        // no second call screen is stacked. Resetting MiPush afterwards keeps handleMiPushIntent
        // from handling the same push again.
        if (type.equals("0") && String.valueOf(9).equals(subType)) {
            AntsLog.d("Main","getDeviceInfo   ; AppManager.getActivityName() = " + ActivityStack.getTopActivityName());
            AntsLog.d("Main","getDeviceInfo   ; PlayerActivity.class.getName() = " + PlayerActivity.class.getName());
            AntsLog.d("Main","getDeviceInfo   ; mReceiveMiPushEvent.getTime() = " + event.getSize());
            if (ActivityStack.isAppInForeground() && !DoorbellTalkActivity.class.getName().equals(ActivityStack.getTopActivityName()) && !PlayerActivity.class.getName().equals(ActivityStack.getTopActivityName()) ) {
                Intent intent = new Intent(MainActivity.this, DoorbellTalkActivity.class);
                intent.putExtra("alert_time", event.getSize());
                intent.putExtra("uid", event.getPath());
                startActivity(intent);
                MiMessageReceiver.resetMiPush();
            }
        }
    }

    /**
     * Synchronized, and it returns once the activity is finishing, so a burst of logout events
     * produces only one login screen. Index 1 means the password changed, 2 expired, 3 account
     * deleted, and any other value falls back to the expired message.
     */
    private synchronized void handleLogoutEvent(IndexHolder indexHolder) {
        int msgResId;
        if (isFinishing() || indexHolder == null) {
            return;
        }
        AntsLog.D("autoLogoutAndShowTokenPasswordInvalidDialog:" + indexHolder.index);
        if (indexHolder.index == 1) {
            msgResId = R.string.account_login_passwordChanged;
        } else if (indexHolder.index == 2) {
            msgResId = R.string.account_login_expire;
        } else if (indexHolder.index == 3) {
            msgResId = R.string.account_deleted;
        } else {
            msgResId = R.string.account_login_expire;
        }
        UserManager.getInstance().logout(getApplicationContext());
        // China uses the platform login screen and other regions the area-select screen. The
        // message id travels as the "userPasswordError" extra.
        Intent intent = new Intent(this, RegionManager.isChina() ? LoginPlatformActivity.class : LoginAreaSelectActivity.class);
        intent.putExtra("userPasswordError", msgResId);
        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the login screen
        // cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        return;
    }

    /**
     * Runs only in dogfood builds. It sends the version name, user, country and locale to the
     * app-config endpoint and reacts only to code 20274. A missing code reads as -1, and failures
     * are ignored.
     */
    private void checkRemoteVersion() {
        if (!RegionManager.isDogfood) {
            return;
        }

        String appVersionName = "";
        try {
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // A failed package lookup leaves the version name empty, and the check stops there.
        if (TextUtils.isEmpty(appVersionName)) {
            return;
        }
        // Because of the early return above, devMode is always "1" when this point is reached.
        String devMode = RegionManager.isDogfood ? "1" : "0";
        BaseApiClient client = new BaseApiClient();
        String userName = UserManager.getInstance().getUserInfo().getUserName();
        client.fetchAppConfig(userName, appVersionName, devMode, RegionManager.getCountryCode(), RegionManager.resolveLocale(), new SessionCallback(){

            @Override
            public void handleSuccess(int requestCode, JSONObject result) {
                int code = result.optInt("code", -1);
                if (code == 20274) {//非内测用户错误码20274
                        showInnerTesterDialog();
                }
            }

            @Override
            public void handleFailure(int requestCode, String msg) {
            }
        });
    }

    /**
     * Builds a DeviceMessagePushInfo from the static push state in MiMessageReceiver and passes it
     * in a bundle under "DEVICE_PUSH_MESSAGE". Share with sub-type "1" opens NotificationActivity,
     * "4" opens nothing, and any other sub-type opens DeviceShareActivity with the uid. Login and
     * device_state open NotificationActivity; other types start nothing.
     */
    private void handlePushIntent() {

        DeviceMessagePushInfo deviceMessagePushInfo = new DeviceMessagePushInfo();
        deviceMessagePushInfo.setUid(MiMessageReceiver.getDeviceId());
        deviceMessagePushInfo.setType(MiMessageReceiver.getType());
        deviceMessagePushInfo.setEventType(MiMessageReceiver.getSubType());
        Bundle bundle = new Bundle();
        bundle.putSerializable("DEVICE_PUSH_MESSAGE", deviceMessagePushInfo);
        if (deviceMessagePushInfo.getType().equals("share")){
            if (deviceMessagePushInfo.getEventType().equals("1")) {
                Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (!deviceMessagePushInfo.getEventType().equals("4")) {
                Intent intent = new Intent(MainActivity.this, DeviceShareActivity.class);
                intent.putExtra("uid", deviceMessagePushInfo.getUid());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }else if (deviceMessagePushInfo.getType().equals("login") ||
                deviceMessagePushInfo.getType().equals("device_state")) {
            Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

        }
    }
    /***
     * 根据Tab状态添加到时间统计
     * */
    private void reportTabResidence(int oldTabId, int newTabId) {
        // Equal ids return at once, leaving checkedTabTime unchanged. newTabId is used only in
        // this comparison.
        if (oldTabId == newTabId) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // Reports the time spent in the old tab only when a start time exists and the clock moved
        // forward. For example, a tab entered at 10,000 and left at 25,000 reports 15,000 ms. An
        // old id of -1 matches no case and only restarts the timer.
        if (checkedTabTime != -1 && curTime > checkedTabTime) {
            long referTime = curTime - checkedTabTime;
            switch (oldTabId) {
                case R.id.rbCameraTab:
                    StatisticHelper.reportMainTabResidenceTime(this, StatisticHelper.MainTabClickEvent.CAMERA_LIST_FRAGMENT, referTime);
                    break;
                case R.id.rbAlertTab:
                    StatisticHelper.reportMainTabResidenceTime(this, StatisticHelper.MainTabClickEvent.ALERT_FRAGMENT, referTime);
                    break;
                case R.id.rbCloudTab:
                    StatisticHelper.reportMainTabResidenceTime(this, StatisticHelper.MainTabClickEvent.CLOUD_FRAGMENT, referTime);
                    break;
                case R.id.rbMyTab:
                    StatisticHelper.reportMainTabResidenceTime(this, StatisticHelper.MainTabClickEvent.USER_FRAGMENT, referTime);
                    break;
                case R.id.rbShopTab:
                    StatisticHelper.reportMainTabResidenceTime(this, StatisticHelper.MainTabClickEvent.MALL_FRAGMENT, referTime);
                    break;
            }
        }
        // Restarts the timer for whichever tab comes next.
        checkedTabTime = curTime;
    }


    /**
     * On Android 6 (M) and newer it sets or clears only the light-status-bar bit and keeps the
     * other system UI flags; on older versions it does nothing.
     */
    public static void setLightStatusBar(Activity activity, boolean isLight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int systemUi = activity.getWindow().getDecorView().getSystemUiVisibility();
            if (isLight) {
                systemUi |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                systemUi &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            activity.getWindow().getDecorView().setSystemUiVisibility(systemUi);
        }
    }


    /**
     * The right button clears permissionDeniedForever, so onResume asks again when the user comes
     * back. It opens this app's details page in Settings as a new task, kept out of history and
     * recents. The left button leaves the flag set.
     */
    private void showPermissionSettingsDialog() {
        getHelper().showTitleDialog(getString(R.string.system_permission_ask_title), getString(R.string.system_permission_ask_content), 0,
                getString(R.string.system_goSet), false, new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog dialog) {
                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                        permissionDeniedForever = false;
                        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.setData(Uri.parse("package:" + getPackageName()));
                        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        localIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(localIntent);
                    }
                });
    }

    /**
     * Each stream is disposed only if it was created and is not yet disposed, so calling this
     * twice is harmless.
     */
    private void disposeSubscriptions() {
        if (logoutDisposable != null && !logoutDisposable.isDisposed()) {
            logoutDisposable.dispose();
        }
        if (removeTipDisposable != null && !removeTipDisposable.isDisposed()) {
            removeTipDisposable.dispose();
        }
        if (pushEventDisposable != null && !pushEventDisposable.isDisposed()) {
            pushEventDisposable.dispose();
        }
        if (cloudDownloadDisposable != null && !cloudDownloadDisposable.isDisposed()) {
            cloudDownloadDisposable.dispose();
        }
        if (markerDisposable != null && !markerDisposable.isDisposed()) {
            markerDisposable.dispose();
        }
    }

    @Override
    public void onDeviceSelected(DeviceInfo2 deviceInfo) {
        // deviceInfo must be a com.dorvania.yicamera.bean.DeviceInfo; any other DeviceInfo2 fails
        // this cast with a ClassCastException.
        currentDevice = (com.dorvania.yicamera.bean.DeviceInfo) deviceInfo;
    }

    /**
     * Checking a radio button fires onCheckedChanged through the group listener, which swaps the
     * fragment. Any other id, the shop tab included, is ignored.
     */
    public void selectTab(int id) {
        if (R.id.rbCameraTab == id) {
            cameraTab.setChecked(true);
        } else if (R.id.rbCloudTab == id) {
            cloudTab.setChecked(true);
        } else if (R.id.rbMyTab == id) {
            myTab.setChecked(true);
        } else if (R.id.rbAlertTab == id) {
            alertTab.setChecked(true);
        }
    }

    /**
     * Drops the alert tab's fragment, so that the next visit builds it again for the device stored
     * under ALERT_MESSAGE_DEVICE_DID.
     */
    public void resetAlertPage() {
        // commitAllowingStateLoss lets this run even after the activity state has been saved.
        if (alertFragment != null && alertFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(alertFragment).commitAllowingStateLoss();
        }
        alertFragment = null;
    }

    /**
     * Clears the tip views and stores false under SCENE_SETTING_TIP.
     */
    public void hideSceneSettingTip() {
        new TipViewHelper().clearViews(userTipsLayout);
        PreferenceManager.getInstance().putBoolean("SCENE_SETTING_TIP", false);
    }

    /**
     * Results are passed on by hand, and only to the device-list and cloud fragments when they
     * exist; the other tabs do not receive them here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (deviceListFragment != null){
            deviceListFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (cloudVideoFragment != null){
            cloudVideoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * In landscape, Back rotates to portrait instead of leaving. In portrait, two presses within
     * 2000 ms exit and clear AdAlertManager. For example, presses at t=0 and t=1500 exit, while a
     * second press at t=2500 only restarts the window and shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                super.onBackPressed();
                AdAlertManager.clearInstance();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                getHelper().showToast(R.string.others_exit_app);
            }
        }
    }

    @Override
    public DeviceInfo getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Rebuilds the cloud fragment for the given device in one transaction: hide all tabs, record
     * the device, remove the old fragment and add a new one built from the device's name and IP.
     * checkedTabId is not changed here.
     */
    @Override
    public void showCloudVideo(DeviceInfo2 deviceInfo) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideFragments(transaction);
        onDeviceSelected(deviceInfo);
        transaction.remove(cloudVideoFragment);
        cloudVideoFragment = CloudVideoFragment.newInstance2(deviceInfo.getName(), deviceInfo.getIp(), true, true, ServerUrls.getCloudVideoUrl(), this);
        transaction.add(R.id.rlMainContent, cloudVideoFragment);
        transaction.commit();

    }
    /**
     * One transaction hides every fragment and then shows or adds the chosen one. Reselecting the
     * current id is ignored, and checkedTabId changes only when a fragment was found for the id.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedTabId == checkedId) return;
        BaseUiFragment fragment = null;
        switch (checkedId) {
            case R.id.rbCameraTab:
                if (deviceListFragment == null)
                    deviceListFragment = new DeviceListFragment();
                // The device list is refreshed on every visit, even on an instance just created
                // and not yet added.
                deviceListFragment.refreshDeviceList();
                fragment = deviceListFragment;
                StatisticHelper.reportMainTabClick(this, StatisticHelper.MainTabClickEvent.CAMERA_LIST_FRAGMENT);
                reportTabResidence(checkedTabId, 0);
                break;
            case R.id.rbCloudTab:
                // The cloud fragment is rebuilt on every visit. The old instance is removed in its
                // own transaction first, and an error there is only logged.
                if (cloudVideoFragment != null) {
                    try {
                        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                        if (cloudVideoFragment.isAdded()) {
                            transaction.remove(cloudVideoFragment);
                        }
                        transaction.commitAllowingStateLoss();
                    } catch (Exception e) {
                        AntsLog.E("remove fragment error " + e.toString());
                    }
                }

                List<com.dorvania.yicamera.bean.DeviceInfo> onlineDevice = DeviceManager.getDeviceManager().getOnlineNormalDevices();
                // With no current device, the first online normal device is used, but
                // currentDevice is cleared again, so each later visit again takes whichever device
                // is first online. With none online, the fragment gets an empty uid and a null
                // name.
                if(currentDevice == null) {
                    if(onlineDevice.size() > 0) {
                        currentDevice = onlineDevice.get(0);
                        cloudVideoFragment = CloudVideoFragment.newInstance2(currentDevice.uid, currentDevice.nickName, true, true, ServerUrls.getCloudVideoUrl(), this);
                        currentDevice=null;
                    } else {
                        cloudVideoFragment = CloudVideoFragment.newInstance2("", null, true, true, ServerUrls.getCloudVideoUrl(), this);

                    }
                }else{
                    // An explicitly chosen device stays in currentDevice for later visits.
                    cloudVideoFragment = CloudVideoFragment.newInstance2(currentDevice.uid, currentDevice.nickName, true, true, ServerUrls.getCloudVideoUrl(), this);
                }

                fragment = cloudVideoFragment;
                setLightStatusBar(this, true);
                StatisticHelper.reportMainTabClick(this, StatisticHelper.MainTabClickEvent.CLOUD_FRAGMENT);
                break;
            case R.id.rbAlertTab:
                // Entering the alert tab resets its icon to the plain drawable.
                alertTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_main_tab_message, 0, 0);
                if (alertFragment == null) {
                    alertFragment = new NewAlertFragment();
                }
                fragment = alertFragment;
                reportTabResidence(checkedTabId, 1);
                setLightStatusBar(this, true);
                StatisticHelper.reportMainTabClick(this, StatisticHelper.MainTabClickEvent.DISCOVER_CLICK);
                break;

            case R.id.rbShopTab:
                if (shopFragment == null) {
                    shopFragment = new ShopFragment();
                }
                fragment = shopFragment;
                reportTabResidence(checkedTabId,3);
                setLightStatusBar(this, true);
                break;
            case R.id.rbMyTab:
                // The first visit builds the fragment; later visits refresh its user info, message
                // state and activity-level state instead.
                if (userProfileFragment == null) {
                    userProfileFragment = new UserProfileFragment();
                } else {
                    userProfileFragment.refreshUserInfo();
                    userProfileFragment.refreshMessageState();
                    userProfileFragment.updateMainActivity();
                }
                fragment = userProfileFragment;
                StatisticHelper.reportMainTabClick(this, StatisticHelper.MainTabClickEvent.USER_FRAGMENT);
                reportTabResidence(checkedTabId, 4);
                setLightStatusBar(this, true);
                break;
        }
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            hideFragments(transaction);
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.add(R.id.rlMainContent, fragment);
            }
            // commitAllowingStateLoss keeps a tab switch made after onSaveInstanceState, for
            // example from onNewIntent, from throwing.
            transaction.commitAllowingStateLoss();
            checkedTabId = checkedId;
        }
    }

    /**
     * The tab bar is hidden in landscape and shown again in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        findView(R.id.llMainTab).setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
    }

    /**
     * The order matters: the push intent is captured first, the layout is set before initView
     * looks up views, and initView resets checkedTabId and the fragment fields before a tab is
     * selected. Background syncs and subscriptions start after that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an intent with "yps_extra" is kept; handleMiPushIntent hands it over during the
        // onResume that follows.
        if(getIntent()!=null && getIntent().hasExtra("yps_extra")) {
            AntsLog.d("MainActivity", "-------------- onCreate = "+getIntent().getStringExtra("yps_extra"));
            pendingPushIntent = getIntent();
        }
        PurchaseManager.instance.registerLifecycle(this);
        setContentView(R.layout.activity_main);
        // 全透
        Window window = getWindow();
        // Lets the window draw its own system-bar backgrounds and drops the translucent status bar
        // flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        UserManager.getInstance().initCloudAccount(this.getApplication());
        PushServiceManager.registerFcmToken();
        DisplayUtils.init(this);

        FaceTagManager.getInstance();
        AlbumManager.getInstance().init(this);
        startService(new Intent(this, AntsGalleryManagerService.class));
        initView();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        ScreenUtils.updateNavigationBarHeight(this);

        // Restores the saved tab id and the time it was entered. A missing or unknown id falls
        // back to the camera tab.
        if (savedInstanceState != null) {
            int selectedFragmentId = savedInstanceState.getInt("BUNDLE_CHECKED_TAB", -1);
            checkedTabTime = savedInstanceState.getLong("BUNDLE_CHECKED_TAB_TIME");
            if (R.id.rbCameraTab == selectedFragmentId || R.id.rbCloudTab == selectedFragmentId
                    || R.id.rbAlertTab == selectedFragmentId || R.id.rbShopTab == selectedFragmentId ||
                            R.id.rbMyTab == selectedFragmentId) {
                selectTab(selectedFragmentId);
            } else {
                selectTab(R.id.rbCameraTab);
            }

        } else {
            selectTab(R.id.rbCameraTab);
        }

        MiPushHelper.registerWithRetry(this, getApplicationContext());
        syncInvitations();
        refreshLoginRecords();
        UserLanguageManager.checkUserLanguage();
        checkRemoteVersion();

        // The alert cache is cleared on the thread pool, off the UI thread.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                AlertManager.getInstance().clearCache(getApplicationContext());
            }
        });

        subscribeEvents();
        showMainTips();

        // The rate dialog and the floating ad are guarded so an exception from either is logged
        // and does not stop onCreate.
        try {
            showRateDialogIfNeeded();

            AdsManager.getInstance().showFloatingAd(this);
        } catch (Exception e) {
            AntsLog.d("MainActivity", "Exception: msg= " + e.toString());
        }

        // Stored latest alerts are loaded only when the launch did not come from a MiPush message.
        if (!MiMessageReceiver.getIsMiPush())
            AlertMessageStateManager.loadLatestAlerts(this);
        StatisticHelper.reportClickEvent(this, StatisticHelper.ClickEvent.PAGE_HOME);
        refreshCameraTabIcon();
        fetchRemoteConfig();
        // Compares the splash entries of the current app config with the stored cloud-storage and
        // ad-animation configs and their images. If either needs a new download,
        // SplashDownloadService starts, and a failure to start it is only logged.
        AppConfig beforeSplashAppConfig = ConfigStore.getConfigJson();
        CloudStorageJson currentCloudSplash = ConfigStore.getCloudStorageJson();
        AdAnimationJson currentSplashAdConfig = ConfigStore.getAdAnimationJson();
        String currentCloudSplashImagePath = ConfigStore.getCloudStoragePic(0);
        String currentSplashAdImageUrl = ConfigStore.getAdAnimationPic();
        if (CloudStorageJson.shouldRedownload(beforeSplashAppConfig.cloudStorage, currentCloudSplash, currentCloudSplashImagePath) ||
                AdAnimationJson.needsRefresh(beforeSplashAppConfig.adAnimation, currentSplashAdConfig, currentSplashAdImageUrl)) {
            try {
                startService(new Intent(this, SplashDownloadService.class));
            } catch (Exception e) {
                AntsLog.e("MainActivity", "start download service error " + e.toString());
            }
        }

        // The trial-status check is subscribed only for its side effects; the value in onNext is
        // ignored, and the subscription ends with the activity scope.
        CloudManager.getInstance().checkTrialStatus(CloudConstants.CloudConfigManager.getDefaultCloudCode())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean isFreePlan) {

                    }
                });
    }


    /**
     * Unregisters the purchase lifecycle, closes all cameras, ends the subscriptions, reports time
     * in the last tab (-2 only has to differ from the old id) and saves the login state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PurchaseManager.instance.unregisterLifecycle(this);
        CameraManagerProxy.closeAllCameras();
        disposeSubscriptions();
        reportTabResidence(checkedTabId, -2);
        saveLoginState();

    }
    /**
     * Saves P2P info and the latest alerts only for a logged-in user; loadLatestAlerts in onCreate
     * reads the alerts back on a later launch.
     */
    private void saveLoginState() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo != null && userInfo.isLoggedIn()) {
            CameraManagerProxy.saveP2pInfo(this);
            AlertMessageStateManager.saveLatestAlerts(this);
        }
    }
    /**
     * A "uid" extra becomes currentDevice, which may be null for an unknown uid, and the cloud tab
     * uses it. "main_fragment" selects one of four tabs. A "yps_extra" intent is stored and
     * handled in the onResume that follows.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AntsLog.d("MainActivity", "onNewIntent");
        if (intent != null) {
            if (intent.hasExtra("uid")) {
                String uid = intent.getStringExtra("uid");
                setCurrentDevice(DeviceManager.getDeviceManager().getDeviceByUid(uid));
            }
            int selectedFragmentId = intent.getIntExtra("main_fragment", -1);
            if (R.id.rbCameraTab == selectedFragmentId || R.id.rbCloudTab == selectedFragmentId
                    || R.id.rbAlertTab == selectedFragmentId  || R.id.rbMyTab == selectedFragmentId) {
                selectTab(selectedFragmentId);
            }
            if (intent.hasExtra("yps_extra")) {
                pendingPushIntent = intent;
            }
        }
    }

    public void setCurrentDevice(DeviceInfo currentDevice) {
        this.currentDevice = currentDevice;
    }

    /**
     * The accelerometer is released while the activity is paused and registered again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    /**
     * Results first go to PermissionRouter. Any permission that was denied without a rationale
     * still on offer, notifications included, then sets permissionDeniedForever, and on Android 9
     * and lower the settings dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRouter.getInstance().dispatchResult(requestCode, permissions, grantResults);
        List<String> deniedList = new ArrayList<>();
        List<String> deniedForeverList = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
                if (!PermissionHelper.shouldShowRationale(MainActivity.this, permission)) {
                    deniedForeverList.add(permission);
                }
            }
        }
        if (!deniedForeverList.isEmpty()) {
            permissionDeniedForever = true;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                showPermissionSettingsDialog();
            }
        }

    }

    /**
     * Unless permissions were permanently denied, it asks for storage (code 109) and
     * notifications. It then registers the accelerometer at UI rate, syncs alerts, gives focus to
     * the tab group, refreshes the My tab icon and handles any pending push.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!permissionDeniedForever && !hasStoragePermission()) {
            PermissionHelper.getInstance(this).requestPermissions(MainActivity.this, 109, permissionListener, storagePermissions);

        }
        if (!permissionDeniedForever) {
            requestNotificationPermission();
        }
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        AlertRepository2.Companion.syncAlerts();
        tabGroup.setFocusable(true);
        tabGroup.setFocusableInTouchMode(true);
        tabGroup.requestFocus();
        AntsLog.E("focus view = " + this.getWindow().getCurrentFocus());

        refreshMyTabIcon();

        handleMiPushIntent();

    }

    /**
     * Saves the tab id and start time that onCreate restores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("BUNDLE_CHECKED_TAB", checkedTabId);
        outState.putLong("BUNDLE_CHECKED_TAB_TIME", checkedTabTime);
    }

    /**
     * Hands the pending intent, possibly null, to MiMessageReceiver and clears it so it is
     * processed once. For a logged-in user it then routes by push type. Branches that return early
     * skip resetMiPush and the FlagHolder check.
     */
    private void handleMiPushIntent() {
        MiMessageReceiver.handleYIFCMPusher(pendingPushIntent);
        pendingPushIntent = null;
        if (MiMessageReceiver.getIsMiPush()) {
            // The device uid is recorded even when the user is not logged in.
            AlertMessageStateManager.lastUid = MiMessageReceiver.getDeviceId();
            if (userInfo.isLoggedIn()) {
                String type = MiMessageReceiver.getType();
                // Type "3" switches to the My tab and opens the album in panorama mode.
                if (type.equals("3")) {
                        selectTab(R.id.rbMyTab);
                        Intent intent = new Intent(this, AlbumActivity.class);
                        intent.putExtra("IS_PANORAMA", true);
                        startActivity(intent);
                        //from push enter panorama album
                        StatisticHelper.reportPanoramaList(this, StatisticHelper.EntryPanoramaEvent.FROM_PUSH);
                } else if (type.equals("share")) {
                    // Share sub-type "1" shows the My tab and "4" the camera tab; handlePushIntent
                    // then opens the matching screen, and none for "4".
                    if (MiMessageReceiver.getSubType().equals("1")) {
                        selectTab(R.id.rbMyTab);
                    } else if (MiMessageReceiver.getSubType().equals("4")) {
                        selectTab(R.id.rbCameraTab);
                    }
                    handlePushIntent();
                } else if (type.equals("login") || type.equals("device_state")) {
                    selectTab(R.id.rbMyTab);
                    handlePushIntent();
                    MiMessageReceiver.resetMiPush();
                } else if(type.equals("cloud")) {
                    // Message type 1 uses the first uid of a comma-separated list, so "A,B" checks
                    // A, and opens purchase only if that device is known and its cloudStatus is 0.
                    // Type 2 opens purchase when a URL is present. Other message types do nothing.
                    int messageType = MiMessageReceiver.getMessageType();
                    String url = MiMessageReceiver.getUrl();
                    if (messageType == 1 || messageType == 2) {
                        String uids = MiMessageReceiver.getDeviceId();
                        if(messageType == 1 && !TextUtils.isEmpty(uids)) {
                            String[] uidArray = uids.split(",");
                            String uid = uidArray[0];
                            com.dorvania.yicamera.bean.DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
                            if(deviceInfo != null && deviceInfo.cloudStatus == 0) {
                                CloudManager.getInstance().openDefaultPurchase();
                            }
                        } else if(messageType == 2 && !TextUtils.isEmpty(url)) {
                            CloudManager.getInstance().openDefaultPurchase();
                        }
                        
                    }
                } else if (type.equals("0") && String.valueOf(9).equals(MiMessageReceiver.getSubType())) {
                    // An alert older than 60,000 ms stores the device and opens the alert tab. For
                    // example, an alert 90 s old goes to the alert tab, while one 30 s old opens
                    // the doorbell talk screen.
                    if ((System.currentTimeMillis() - MiMessageReceiver.getAlertTime()) > 1000 * 60) {
                        PreferenceManager.getInstance().putString("ALERT_MESSAGE_DEVICE_DID", AlertMessageStateManager.lastUid);
                        selectTab(R.id.rbAlertTab);
                        StatisticHelper.reportShowAlertSetting(this, StatisticHelper.EntryAlertEvent.FROM_PUSH);
                        return;
                    } else {
                        Intent intent = new Intent(this, DoorbellTalkActivity.class);
                        intent.putExtra("uid", MiMessageReceiver.getDeviceId());
                        startActivity(intent);
                    }

                } else if (type.equals("0") || type.equals("256") || (type.equals("1024") || type.equals("512")) && !MiMessageReceiver.isSeniorAlert()) {
                    PreferenceManager.getInstance().putString("ALERT_MESSAGE_DEVICE_DID", AlertMessageStateManager.lastUid);
                    selectTab(R.id.rbAlertTab);
                    StatisticHelper.reportShowAlertSetting(this, StatisticHelper.EntryAlertEvent.FROM_PUSH);
                    return;
                } else if (type.equals("1536") || ((type.equals("1024") || type.equals("512")) && MiMessageReceiver.isSeniorAlert())) {
                    // Senior alerts and type "1536" open the alert tab outside the default region.
                    // In the default region they post a PlaybackState(true) with time, uid and
                    // sub-type, and show the camera tab.
                    if (!RegionFlags.isDefault) {
                        PreferenceManager.getInstance().putString("ALERT_MESSAGE_DEVICE_DID", AlertMessageStateManager.lastUid);
                        selectTab(R.id.rbAlertTab);
                    } else {
                        PlaybackState playbackState = new PlaybackState(true);
                        playbackState.setTime(MiMessageReceiver.getAlertTime());
                        playbackState.setName(MiMessageReceiver.getDeviceId());
                        playbackState.setId(MiMessageReceiver.getSubType());
                        EventBus.getInstance().post(playbackState);
                        selectTab(R.id.rbCameraTab);
                    }
                } else if (type.equals("diaryId")) {
                    Intent intent = new Intent(this, BabyDiaryInfoActivity.class);
                    intent.putExtra("baby_id",MiMessageReceiver.getBabyId());
                    intent.putExtra("diaryId",MiMessageReceiver.getDiaryId());
                    intent.putExtra("diaryTime",MiMessageReceiver.getAlertTime());
                    startActivity(intent);
                }
                // Clears the push state so the same push is not handled again on the next resume.
                MiMessageReceiver.resetMiPush();
                if (pendingPushIntent != null) {
                    pendingPushIntent.removeExtra("yps_extra");
                }

            }

        }
        // A one-shot flag: it is cleared and the cloud tab is selected, whether or not a push was
        // handled, unless an earlier branch returned.
        if (FlagHolder.getFlag()) {
            FlagHolder.setFlag(Boolean.FALSE);
            cloudTab.setChecked(true);
        }

    }

    /**
     * Processes at most one sample every 120 ms. Speed is the size of the change since the last
     * sample divided by the elapsed ms, times 10000. For example, a change of (3,4,0) over 150 ms
     * gives 5/150*10000 ≈ 333, below 3000; a change of size 45 over 150 ms reaches 3000 and counts
     * as a shake.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        long diffTime = currentTime - lastShakeTime;
        if (diffTime < 120) {
            return;
        }
        lastShakeTime = currentTime;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float deltaX = lastX - x;
        float deltaY = lastY - y;
        float deltaZ = lastZ - z;
        lastX = x;
        lastY = y;
        lastZ = z;
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / diffTime * 10000;
        if (speed < shakeThreshold) {
            return;
        }
        // The dialog appears only while the upload-log preference is on and no dialog is open, and
        // it is preceded by a 500 ms vibration.
        boolean isUploadDeviceLog = PreferenceManager.getInstance().getBoolean("isUploadDeviceLog", true);
        if (isUploadDeviceLog && !feedbackDialogShowing) {
            feedbackDialogShowing = true;
            vibrator.vibrate(500);
            ShakeDialogFragment shakeSettingsFragment = ShakeDialogFragment.getDefaultInstance();
            shakeSettingsFragment.withListener(new SettingsFragmentListener() {
                @Override
                public void onSettingsShown(ShakeDialogFragment dialog) {
                    // Showing settings opens the feedback screen. Hiding stores false under
                    // isUploadDeviceLog, which stops later shake dialogs. A change only clears the
                    // guard.
                    feedbackDialogShowing = false;
                    feedbackIntent.setClass(MainActivity.this, FeedbackActivity.class);
                    startActivity(feedbackIntent);
                }

                @Override
                public void onSettingsHidden(ShakeDialogFragment dialog) {
                    feedbackDialogShowing = false;
                    PreferenceManager.getInstance().putBoolean("isUploadDeviceLog", false);
                }

                @Override
                public void onSettingsChanged(ShakeDialogFragment dialog) {
                    feedbackDialogShowing = false;
                }
            });
            shakeSettingsFragment.show(getSupportFragmentManager());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Stores the dot state so refreshMyTabIcon, which also runs in onResume, keeps the icon
     * consistent.
     */
    public void setMyTabDot(boolean hasDot) {
        myTabHasDot = hasDot;
        refreshMyTabIcon();
    }

    /**
     * Uses the dotted camera icon while any unread alert exists and the plain one otherwise.
     */
    public void refreshCameraTabIcon() {
        AntsLog.d("MainActivity", " info.size: " + AlertMessageStateManager.getLatestAlertCount());
        if (AlertMessageStateManager.hasUnreadAlert()) {
            cameraTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_main_tab_live_point, 0, 0);
        } else {
            cameraTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_main_tab_camera, 0, 0);
        }
    }

    public void showSceneSettingTip() {
        new TipViewHelper().showSceneSettingTip(this, userTipsLayout);
    }

    public void refreshMyTabIcon() {
        if (myTabHasDot) {
            myTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_main_tab_discover_dot, 0, 0);
        } else {
            myTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_main_tab_discover, 0, 0);
        }
    }

    /**
     * Hides only fragments that exist and are added; the caller then shows or adds the one tab it
     * wants in the same transaction.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (deviceListFragment != null && deviceListFragment.isAdded()) transaction.hide(deviceListFragment);
        if (cloudVideoFragment != null && cloudVideoFragment.isAdded())
            transaction.hide(cloudVideoFragment);
        if (userProfileFragment != null && userProfileFragment.isAdded())
            transaction.hide(userProfileFragment);
        if (alertFragment != null && alertFragment.isAdded())
            transaction.hide(alertFragment);
        if (shopFragment != null && shopFragment.isAdded())
            transaction.hide(shopFragment);
    }

    /**
     * Posted to the UI thread with doInUI because checkRemoteVersion calls it from a network
     * callback. Confirming logs out, opens the region's login screen and finishes this activity,
     * without the clear-task flags used in handleLogoutEvent. The left button does nothing.
     */
    private void showInnerTesterDialog() {
        doInUI(new Runnable() {
            @Override
            public void run() {
                getHelper().showConfirmDialog(R.string.others_innertester, new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog dialog) {

                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                        UserManager.getInstance().logout(getApplicationContext());
                        Intent intent = new Intent(MainActivity.this, RegionManager.isChina() ? LoginPlatformActivity.class : LoginAreaSelectActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }


}
