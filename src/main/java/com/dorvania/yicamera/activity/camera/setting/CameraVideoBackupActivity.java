/*
 * Shows and edits a camera's video backup settings (on or off, router or mobile disk as target, HD
 * or SD quality, and backup period), then saves them when the user leaves. Settings load one of
 * two ways, chosen by deviceInfo.isMj1Supported(). One is a single HTTP call that returns a
 * VideoBackupInfo. The other is a server device-info request plus a P2P camera command, whose
 * results applyBackupInfo merges once both have arrived; a timer gives up on the camera after
 * about 18 seconds. refreshViews then turns the merged data into a no-SD screen, a no-space
 * screen, or the option rows, enabled by free space. Clicks edit backupInfo in place, and on exit
 * the edits are checked against the original* snapshot to decide whether to finish, save, or
 * confirm first.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.VideoBackupInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Is its own click and switch listener: initListeners registers this activity on every row, and
 * onClick and onSwitchChanged map each row to a setter.
 */
public class CameraVideoBackupActivity extends SimpleBarRootActivity implements zjSwitch.OnSwitchChangedListener {

    private static final String TAG = "CameraVideoBackupActivity";
    /**
     * Separate loading ids let the server request and the camera request show and dismiss their
     * own indicators while both run at once.
     */
    private static final int LOADING_VALIDATE = 1;
    private static final int LOADING_BACKUP = 2;
    private static final int LOADING_SAVE = 3;
    private LabelLayout routerBackupSwitch;
    private LabelLayout diskRouterLayout;
    private LabelLayout diskMobileLayout;
    private LabelLayout diskBackupHdLayout;
    private LabelLayout diskBackupSdLayout;
    private LabelLayout diskBackupDayLayout;
    private LabelLayout diskBackupWeekLayout;
    private LabelLayout diskBackupMonthLayout;
    private LabelLayout diskBackupUnlimitedLayout;
    private ScrollView routerBackupScroll;
    private LinearLayout routerBackupLayout;
    private LinearLayout resolutionLayout;
    private String deviceUid;
    private DeviceInfo deviceInfo;
    private ImageView routerImage;
    private TextView routerDes1Text;
    private TextView routerDes2Text;
    private TextView cannotBackupText;
    private TextView checkTutorialText;
    private zjSwitch backupSwitch;
    private ImageView routerDiskIcon;
    private ImageView mobileDiskIcon;
    private ImageView hdIcon;
    private ImageView sdIcon;
    private ImageView dayIcon;
    private ImageView weekIcon;
    private ImageView monthIcon;
    private ImageView unlimitedIcon;
    private LinearLayout notFindLayout;
    private TextView routerSpaceText;
    private VideoBackupInfo backupInfo;
    private ServerDeviceInfo serverDeviceInfo;
    private AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp backupResponse;
    /**
     * Snapshot of the loaded settings, taken in applyBackupInfo before refreshViews runs.
     * onNavigationIconClick compares it with backupInfo to detect edits, and the cancel button of
     * the exit dialog restores from it.
     */
    private int originalEnable = 0;
    private int originalQuality = 0;
    private int originalPeriod = 0;
    private int originalDisk = 0;
    /**
     * A java.util.Timer cannot be scheduled again after cancel(), so this timer serves only the
     * one camera query made in onCreate.
     */
    private Timer timeoutTimer = new Timer();
    /**
     * Counts the one-second ticks left for the camera reply. A value of 0 or less also tells
     * onResult that the timeout screen is already showing.
     */
    private int timeoutCountdown = 18;
    private TextView routerDiskTitle;
    private TextView mobileDiskTitle;
    private TextView hdTitle;
    private TextView sdTitle;
    /**
     * Fires on the timer thread and posts its work to the UI thread, so timeoutCountdown is only
     * ever read and written there. Scheduled at delay 0 with period 1000, it runs with countdown
     * 18, 17, … 0. The 19th run, at about 18 s, sees 0 < 1, stops the timer and shows the
     * not-found screen.
     */
    TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (timeoutCountdown < 1) {
                        timeoutTimer.cancel();
                        dismissLoading(LOADING_BACKUP);
                        routerBackupSwitch.setVisibility(View.GONE);
                        notFindLayout.setVisibility(View.VISIBLE);
                    }
                    AntsLog.d(TAG, "TimerTask timeOut=" + timeoutCountdown);
                    timeoutCountdown--;
                }
            });
        }
    };

    /**
     * Routes hardware back through the same save-or-confirm logic as the toolbar icon, so unsaved
     * edits are handled the same way on both paths.
     */
    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video_backup);
        setTitle(R.string.storage_backupVideoSetting);
        titleBar.setBackgroundColor(getResources().getColor(R.color.titleBar_color));
        setBaseLineColor(getResources().getColor(R.color.titleBar_color));
        setTitleTextColor(getResources().getColor(R.color.white));
        setNavigationIcon(R.drawable.ic_back_player);
        // The device is looked up by the "uid" extra. If that device is unknown, the activity
        // closes before any view or listener is set up, so later code can assume deviceInfo is not
        // null.
        deviceUid = getIntent().getStringExtra("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
        if (deviceInfo == null) {
            finish();
            return;
        }
        initView();
        initListeners();
        loadBackupInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown if the activity dies before the camera answers, so the task does not
        // touch views after destroy.
        timeoutTimer.cancel();
    }

    /**
     * Chooses which disk's figures to show. The router figures are used only when the router is
     * the target and actually has capacity; every other case falls back to the extra disk. Sizes
     * are kept in MB and multiplied by 1024*1024 because Formatter.formatFileSize expects bytes;
     * for example, 2048 MB becomes 2147483648 bytes, shown as about 2 GB.
     */
    private void showFreeSpaceHint(VideoBackupInfo videoBackupInfo) {
        long freeSize;
        long totalUsedSize;
        if (videoBackupInfo.userPath == 0 && videoBackupInfo.routerSdTotalSize != 0) {
            freeSize = videoBackupInfo.routerSdFreeSize;
            totalUsedSize = videoBackupInfo.routerSdCamUsedSize;
        } else {
            freeSize = videoBackupInfo.extraSdFreeSize;
            totalUsedSize = videoBackupInfo.extraSdCamUsedSize;
        }
        routerSpaceText.setText(Html.fromHtml(String.format(getString(R.string.storage_freeSpaceHint), Formatter
                .formatFileSize(this, freeSize * 1024 * 1024), Formatter
                .formatFileSize(this, totalUsedSize * 1024 * 1024))));
    }

    /**
     * Only called with true from onSwitchChanged. Enabling is refused, and the switch forced back
     * off, when cloud info for the uid is missing or cloud service is both open and in service.
     * Only otherwise is backupInfo.enable changed and the settings section shown.
     */
    private void setSwitchState(boolean check) {
        DeviceCloudInfo deviceCloudInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceUid);
        if (deviceCloudInfo != null) {
            if (deviceCloudInfo.isOpenCloud() && deviceCloudInfo.isInService()) {
                backupSwitch.setChecked(false);
                showHint(R.string.storage_cloudHint);
            } else {
                if (check) {
                    routerBackupLayout.setVisibility(View.VISIBLE);
                } else {
                    routerBackupLayout.setVisibility(View.GONE);
                }
                backupSwitch.setChecked(check);
                backupInfo.enable = check ? 1 : 0;
            }
        } else {
            backupSwitch.setChecked(false);
            getHelper().showMessage(R.string.network_failed_getInfo);
        }
    }

    /**
     * The MJ1 path gets both settings and storage figures from one HTTP call. The other path needs
     * two sources: the server record holds the settings, and the camera reports the storage. Both
     * requests are started here together.
     */
    private void loadBackupInfo() {
        if (deviceInfo.isMj1Supported()) {
            showLoading(LOADING_VALIDATE);
            HttpClientFactory.getClient(deviceInfo.isMj1Supported()).getBackupInfo(deviceInfo.did, new Callback2<VideoBackupInfo>() {
                @Override
                public void onFailure(int code, Bundle bundle) {
                    dismissLoading(LOADING_VALIDATE);
                    routerBackupSwitch.setVisibility(View.GONE);
                    notFindLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int code, VideoBackupInfo result) {
                    dismissLoading(LOADING_VALIDATE);
                    // backupInfo is set only on success. If loading fails it stays null, and
                    // onNavigationIconClick then just finishes.
                    backupInfo = result;
                    applyBackupInfo();
                }
            });
        } else {
            showLoading(LOADING_VALIDATE);
            DeviceManager.getDeviceManager().getDeviceInfo(deviceUid).subscribe(new SafeObserver<ServerDeviceInfo>() {
                @Override
                public void onSafeResponse(ServerDeviceInfo deviceInfo) {
                    dismissLoading(LOADING_VALIDATE);
                    // Only the result is stored here. applyBackupInfo does nothing until the
                    // camera response has also arrived, so the two callbacks may complete in
                    // either order.
                    serverDeviceInfo = deviceInfo;
                    applyBackupInfo();
                }

                @Override
                public void onSafeFailure(OkHttpException cloudHttpError) {
                    dismissLoading(LOADING_VALIDATE);
                    routerBackupSwitch.setVisibility(View.GONE);
                    notFindLayout.setVisibility(View.VISIBLE);
                }
            });

            showLoading(LOADING_BACKUP);
            // Starts the countdown before connecting, so a camera that never answers still ends on
            // the not-found screen.
            timeoutTimer.schedule(timeoutTask, 0, 1000);
            // The camera is fetched through the proxy for this device's P2P identity and connected
            // before the backup query is sent on its command helper.
            AntsCamera mAntsCamera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
            mAntsCamera.connect();
            mAntsCamera.getCommandHelper().getVideoBackup(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp data) {
                    timeoutTimer.cancel();
                    dismissLoading(LOADING_BACKUP);
                    backupResponse = data;
                    // If the countdown has already run out, the timeout screen is showing, so a
                    // late reply is stored but not rendered.
                    if (timeoutCountdown > 0) {
                        applyBackupInfo();
                    }
                }

                @Override
                public void onError(int errCode) {
                    timeoutTimer.cancel();
                    dismissLoading(LOADING_BACKUP);
                    routerBackupSwitch.setVisibility(View.GONE);
                    notFindLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Copies the loaded values into the original* snapshot before refreshViews, which may still
     * change userPath. A userPath changed there therefore counts as an edit when the user leaves.
     */
    private void applyBackupInfo() {
        if (deviceInfo.isMj1Supported()) {
            if (backupInfo != null) {
                originalEnable = backupInfo.enable;
                originalQuality = backupInfo.resolution;
                originalPeriod = backupInfo.backupPeriod;
                originalDisk = backupInfo.userPath;
                refreshViews();
            }
            return;
        }
        // Merges the two sources. Storage fields come from the camera response through
        // copyFromResponse, then the four editable fields are overwritten with the server's
        // routerBackup values. It runs only after both sources have arrived, whichever callback
        // comes second.
        if (serverDeviceInfo != null && serverDeviceInfo.routerBackup != null && backupResponse != null) {
            backupInfo = new VideoBackupInfo();
            backupInfo.copyFromResponse(backupResponse);
            backupInfo.enable = serverDeviceInfo.routerBackup.enable;
            backupInfo.resolution = serverDeviceInfo.routerBackup.resolution;
            backupInfo.backupPeriod = serverDeviceInfo.routerBackup.backupPeriod;
            backupInfo.userPath = serverDeviceInfo.routerBackup.userPath;
            originalEnable = backupInfo.enable;
            originalQuality = backupInfo.resolution;
            originalPeriod = backupInfo.backupPeriod;
            originalDisk = backupInfo.userPath;
            refreshViews();
        }
    }

    /**
     * Picks one of several screens. If isSd is not 1, the no-SD screen is shown. If isMiRouter is
     * zero, the router-failed screen is shown. Otherwise storage is assessed by which disks report
     * a nonzero total size. Free sizes are in MB, and /1024 is integer division into whole GB:
     * 5119 MB gives 4, which is under the 5 GB threshold, while 5120 gives 5.
     */
    private void refreshViews() {
        AntsLog.d(TAG, "initViewData " + backupInfo.toString());
        if (backupInfo.isSd == 1) {
            if (backupInfo.isMiRouter != 0) {
                // Fills the titles and enables the rows by capacity first. The branches below then
                // override these titles and states for disks that are too full.
                showStorageInfo(backupInfo);
                updateDiskOptions(backupInfo);
                if (backupInfo.enable == 0) {
                    backupSwitch.setChecked(false);
                    routerBackupScroll.setVisibility(View.VISIBLE);
                    routerBackupSwitch.setVisibility(View.VISIBLE);
                    routerBackupLayout.setVisibility(View.GONE);
                    notFindLayout.setVisibility(View.GONE);
                } else if (backupInfo.enable == 1) {
                    backupSwitch.setChecked(true);
                    routerBackupLayout.setVisibility(View.VISIBLE);
                    routerBackupScroll.setVisibility(View.VISIBLE);
                    routerBackupSwitch.setVisibility(View.VISIBLE);
                }
                // With neither disk reporting capacity, backup is impossible: the settings are
                // hidden and the cannot-backup link is shown.
                if (backupInfo.routerSdTotalSize == 0 && backupInfo.extraSdTotalSize == 0) {
                    routerImage.setBackgroundResource(R.drawable.hdd);
                    routerDes1Text.setText(R.string.cameraSetting_backup_hint_unableMIRouter);
                    routerDes2Text.setVisibility(View.VISIBLE);
                    routerDes2Text.setText(R.string.cameraSetting_backup_miRouter_hint_update);
                    cannotBackupText.setVisibility(View.VISIBLE);
                    routerBackupSwitch.setVisibility(View.GONE);
                    routerBackupScroll.setVisibility(View.GONE);
                    notFindLayout.setVisibility(View.VISIBLE);
                } else {
                    // Both disks present. While backup is off, a disk needs at least 5 GB free to
                    // be offered, and the target defaults to whichever disk qualifies, preferring
                    // the router. While backup is on, it is handled in the enable == 1 block below
                    // instead.
                    if (backupInfo.routerSdTotalSize != 0 && backupInfo.extraSdTotalSize != 0) {
                        // When both disks are under 5 GB and backup is on, nothing here applies
                        // and the enable == 1 block still runs.
                        if (backupInfo.routerSdFreeSize / 1024 < 5 && backupInfo.extraSdFreeSize / 1024 < 5) {
                            if (backupInfo.enable == 0) {
                                routerImage.setBackgroundResource(R.drawable.hdd);
                                routerDes1Text.setText(R.string.storage_hint_noSpace);
                                routerDes2Text.setVisibility(View.INVISIBLE);
                                cannotBackupText.setVisibility(View.VISIBLE);
                                routerBackupSwitch.setVisibility(View.GONE);
                                routerBackupScroll.setVisibility(View.GONE);
                                notFindLayout.setVisibility(View.VISIBLE);
                            }
                        } else if (backupInfo.routerSdFreeSize / 1024 < 5 && backupInfo.extraSdFreeSize / 1024 >= 5) {
                            if (backupInfo.enable == 0) {
                                // Retargets the mobile disk, the only one with room. Because
                                // originalDisk was taken earlier, this change makes leaving the
                                // screen save.
                                backupInfo.userPath = 1;
                                routerDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backupRouter_insufficientSpace))));
                                diskRouterLayout.setEnabled(false);
                            }
                        } else if (backupInfo.routerSdFreeSize / 1024 >= 5 && backupInfo.enable == 0) {
                            backupInfo.userPath = 0;
                            if (backupInfo.extraSdFreeSize / 1024 < 5) {
                                mobileDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backup_hintMobileDisk02))));
                                diskMobileLayout.setEnabled(false);
                            }
                        }
                        // Backup is on. The current target only needs 1 GB free to stay usable,
                        // and is marked can-not-checked with a warning below that. The other disk
                        // still needs 5 GB to be offered. For example, a router at 900 MB gives
                        // 900/1024 = 0, so the router warning is shown.
                        if (backupInfo.enable == 1) {
                            if (backupInfo.userPath == 0) {
                                if (backupInfo.routerSdFreeSize / 1024 < 1) {
                                    diskRouterLayout.setEnabled(false);
                                    routerDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backupRouter_insufficientSpace))));
                                    showHint(R.string.storage_hint_noSpaceRouterDisk);
                                    Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                                    routerDiskIcon.setImageDrawable(image);
                                }
                                if (backupInfo.extraSdFreeSize / 1024 < 5) {
                                    diskMobileLayout.setEnabled(false);
                                    mobileDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backup_hintMobileDisk02))));
                                }
                            } else {
                                if (backupInfo.extraSdFreeSize / 1024 < 1) {
                                    diskMobileLayout.setEnabled(false);
                                    mobileDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backup_hintMobileDisk02))));
                                    showHint(R.string.storage_hint_noSpaceMoveDisk);
                                    Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                                    mobileDiskIcon.setImageDrawable(image);
                                }
                                if (backupInfo.routerSdFreeSize / 1024 < 5) {
                                    diskRouterLayout.setEnabled(false);
                                    routerDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backupRouter_insufficientSpace))));
                                }
                            }
                        }
                    }
                    // Router only. While backup is off, under 5 GB shows the no-space screen.
                    // While it is on, the router is checked against 1 GB if it is the target. If
                    // the target is the absent mobile disk, that row is marked can-not-checked and
                    // disabled.
                    if (backupInfo.routerSdTotalSize != 0 && backupInfo.extraSdTotalSize == 0) {
                        if (backupInfo.routerSdFreeSize / 1024 < 5) {
                            if (backupInfo.enable == 0) {
                                routerImage.setBackgroundResource(R.drawable.hdd);
                                routerDes1Text.setText(R.string.storage_hint_noSpace2);
                                routerDes2Text.setVisibility(View.INVISIBLE);
                                cannotBackupText.setVisibility(View.VISIBLE);
                                routerBackupSwitch.setVisibility(View.GONE);
                                routerBackupScroll.setVisibility(View.GONE);
                                notFindLayout.setVisibility(View.VISIBLE);
                            } else {
                                if (backupInfo.userPath == 0) {
                                    if (backupInfo.routerSdFreeSize / 1024 < 1) {
                                        showHint(R.string.storage_hint_noSpaceRouterDisk);
                                        routerDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backupRouter_insufficientSpace))));
                                        diskRouterLayout.setEnabled(false);
                                        Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                                        routerDiskIcon.setImageDrawable(image);
                                    }
                                } else {
                                    if (backupInfo.routerSdFreeSize / 1024 < 5) {
                                        routerDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backupRouter_insufficientSpace))));
                                        diskRouterLayout.setEnabled(false);
                                    }
                                    Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                                    mobileDiskIcon.setImageDrawable(image);
                                    diskMobileLayout.setEnabled(false);
                                }
                            }
                        } else {
                            // The router has room, so the absent mobile disk is disabled. An
                            // enabled backup still pointing at it keeps that choice but flagged;
                            // any other state is moved to the router.
                            mobileDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_mobileDisk))));
                            diskMobileLayout.setEnabled(false);
                            if (backupInfo.enable == 1 && backupInfo.userPath == 1) {
                                Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                                mobileDiskIcon.setImageDrawable(image);
                            } else {
                                backupInfo.userPath = 0;
                            }
                        }
                    }
                    // Extra disk only: mirrors the router-only case with the roles of the two
                    // disks swapped.
                    if (backupInfo.routerSdTotalSize == 0 && backupInfo.extraSdTotalSize != 0) {
                        if (backupInfo.extraSdFreeSize / 1024 < 5) {
                            if (backupInfo.enable == 0) {
                                routerImage.setBackgroundResource(R.drawable.hdd);
                                routerDes1Text.setText(R.string.storage_hint_noSpace);
                                routerDes2Text.setVisibility(View.INVISIBLE);
                                cannotBackupText.setVisibility(View.VISIBLE);
                                routerBackupScroll.setVisibility(View.GONE);
                                routerBackupSwitch.setVisibility(View.GONE);
                                notFindLayout.setVisibility(View.VISIBLE);
                            } else {
                                if (backupInfo.extraSdFreeSize / 1024 < 1) {
                                    showHint(R.string.storage_hint_noSpaceMoveDisk);
                                    mobileDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backup_hintMobileDisk02))));
                                    Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                                    mobileDiskIcon.setImageDrawable(image);
                                    diskMobileLayout.setEnabled(false);
                                }
                            }
                        } else {
                            routerDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_router))));
                            diskRouterLayout.setEnabled(false);
                            if (backupInfo.enable == 1 && backupInfo.userPath == 0) {
                                Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                                routerDiskIcon.setImageDrawable(image);
                            } else {
                                backupInfo.userPath = 1;
                            }
                        }
                    }
                    // Applies the possibly adjusted userPath and the loaded quality and period to
                    // the rows. The quality section is then hidden whatever was loaded, though its
                    // value is still saved.
                    setDiskTarget(backupInfo.userPath);
                    setRecordQuality(backupInfo.resolution);
                    setBackupPeriod(backupInfo.backupPeriod);
                    resolutionLayout.setVisibility(View.GONE);
                }

                // Runs after any disk retarget above, so the hint reports the disk finally chosen.
                showFreeSpaceHint(backupInfo);
            } else {
                routerImage.setBackgroundResource(R.drawable.router);
                routerDes1Text.setText(R.string.cameraSetting_backup_MI_failed);
                routerDes2Text.setVisibility(View.INVISIBLE);
                cannotBackupText.setVisibility(View.VISIBLE);
                routerBackupSwitch.setVisibility(View.GONE);
                notFindLayout.setVisibility(View.VISIBLE);
            }
        } else {
            routerImage.setBackgroundResource(R.drawable.sd);
            routerDes1Text.setText(R.string.storage_hint_noSD);
            routerDes2Text.setVisibility(View.INVISIBLE);
            cannotBackupText.setVisibility(View.VISIBLE);
            routerBackupSwitch.setVisibility(View.GONE);
            notFindLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes are in MB, as in showFreeSpaceHint. A disk with zero total gets its plain title
     * without figures. The remaining titles are fixed strings set on every refresh.
     */
    private void showStorageInfo(VideoBackupInfo videoBackupInfo) {
        if (videoBackupInfo.routerSdTotalSize != 0) {
            routerDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backupRouter_usableSpace), Formatter
                    .formatFileSize(this, videoBackupInfo.routerSdFreeSize * 1024 * 1024), Formatter
                    .formatFileSize(this, videoBackupInfo.routerSdTotalSize * 1024 * 1024))));
        } else {
            routerDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_router))));
        }
        if (videoBackupInfo.extraSdTotalSize != 0) {
            mobileDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_backup_hintMobileDisk01), Formatter
                    .formatFileSize(this, videoBackupInfo.extraSdFreeSize * 1024 * 1024), Formatter
                    .formatFileSize(this, videoBackupInfo.extraSdTotalSize * 1024 * 1024))));
        } else {
            mobileDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_mobileDisk))));
        }

        hdTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_videoHDHint))));
        sdTitle.setText(Html.fromHtml(String.format(getString(R.string.storage_videoSDHint))));
        diskBackupDayLayout.getTitleView().setText(Html.fromHtml(String.format(getString(R.string.storage_hint_noSpaceDay))));
        diskBackupWeekLayout.getTitleView().setText(Html.fromHtml(String.format(getString(R.string.storage_hint_noSpaceWeek))));
        diskBackupMonthLayout.getTitleView().setText(Html.fromHtml(String.format(getString(R.string.storage_hint_noSpaceMonth))));
    }

    /**
     * The selected option's icon is the one set disabled and the others enabled. Values outside
     * 0–3 leave the icons as they are but are still stored in backupInfo.
     */
    private void setBackupPeriod(int backupPeriod) {// backupPeriod:0、按天；1：按周；2：按月；3:不限制
        if (backupPeriod == 0) {
            dayIcon.setEnabled(false);
            weekIcon.setEnabled(true);
            monthIcon.setEnabled(true);
            unlimitedIcon.setEnabled(true);
        } else if (backupPeriod == 1) {
            dayIcon.setEnabled(true);
            weekIcon.setEnabled(false);
            monthIcon.setEnabled(true);
            unlimitedIcon.setEnabled(true);
        } else if (backupPeriod == 2) {
            dayIcon.setEnabled(true);
            weekIcon.setEnabled(true);
            monthIcon.setEnabled(false);
            unlimitedIcon.setEnabled(true);
        } else if (backupPeriod == 3) {
            dayIcon.setEnabled(true);
            weekIcon.setEnabled(true);
            monthIcon.setEnabled(true);
            unlimitedIcon.setEnabled(false);
        }
        backupInfo.backupPeriod = backupPeriod;
    }

    /**
     * Writes the choice into backupInfo and refreshes the space hint, which depends on the target.
     * Values other than 0 or 1 leave the icons unchanged.
     */
    private void setDiskTarget(int userPath) {
        if (userPath == 0) {
            routerDiskIcon.setEnabled(false);
            mobileDiskIcon.setEnabled(true);
        } else if (userPath == 1) {
            routerDiskIcon.setEnabled(true);
            mobileDiskIcon.setEnabled(false);
        }
        backupInfo.userPath = userPath;
        showFreeSpaceHint(backupInfo);
    }

    /**
     * As with the period, the selected icon is the disabled one. The value is stored even when the
     * quality rows are hidden.
     */
    private void setRecordQuality(int recQuality) {// RecQuality:0、高清；1：标清
        if (recQuality == 0) {
            hdIcon.setEnabled(false);
            sdIcon.setEnabled(true);
        } else if (recQuality == 1) {
            hdIcon.setEnabled(true);
            sdIcon.setEnabled(false);
        }
        backupInfo.resolution = recQuality;
    }

    /**
     * Enables each disk row by total size alone. refreshViews later disables rows that are too
     * full.
     */
    private void updateDiskOptions(VideoBackupInfo videoBackupInfo) {
        if (videoBackupInfo.routerSdTotalSize == 0) {
            diskRouterLayout.setEnabled(false);
        } else {
            diskRouterLayout.setEnabled(true);
        }
        if (videoBackupInfo.extraSdTotalSize == 0) {
            diskMobileLayout.setEnabled(false);
        } else {
            diskMobileLayout.setEnabled(true);
        }
    }

    /**
     * LabelLayout rows expose their title, icon and indicator views. These are cached here because
     * the refresh and setter methods update them directly.
     */
    private void initView() {
        routerBackupSwitch = findView(R.id.llRouterBackupSwitch);
        diskRouterLayout = findView(R.id.llDiskRouter);
        diskMobileLayout = findView(R.id.llDiskMobile);
        diskBackupHdLayout = findView(R.id.llDiskBackupHD);
        diskBackupSdLayout = findView(R.id.llDiskBackupSD);
        diskBackupDayLayout = findView(R.id.llDiskBackupDay);
        diskBackupWeekLayout = findView(R.id.llDiskBackupWeek);
        diskBackupMonthLayout = findView(R.id.llDiskBackupMonth);
        diskBackupUnlimitedLayout = findView(R.id.llDiskBackupUnlimited);

        routerBackupScroll = findView(R.id.svRouterBackupLayout);
        routerBackupLayout = findView(R.id.llRouterBackupLayout);
        TextView resolutionTitle = findView(R.id.tvResolutionTitle);
        routerImage = findView(R.id.ivRouter);
        routerDes1Text = findView(R.id.tvRouterDes1);
        routerDes2Text = findView(R.id.tvRouterDes2);
        cannotBackupText = findView(R.id.tvCameraVideoCanNotBackup);
        notFindLayout = findView(R.id.llNotFind);
        routerSpaceText = findView(R.id.tvRouterSpace);
        checkTutorialText = findView(R.id.tvVideoBackupCheckTutorial);
        resolutionLayout = findView(R.id.llResolutionSetting);

        // The switch row's indicator is the switch itself; onSwitchChanged identifies it by
        // comparing with this reference.
        backupSwitch = (zjSwitch) routerBackupSwitch.getIndicatorView();
        routerDiskTitle = diskRouterLayout.getTitleView();
        mobileDiskTitle = diskMobileLayout.getTitleView();
        hdTitle = diskBackupHdLayout.getTitleView();
        sdTitle = diskBackupSdLayout.getTitleView();
        routerDiskIcon = diskRouterLayout.getIconView();
        mobileDiskIcon = diskMobileLayout.getIconView();
        hdIcon = diskBackupHdLayout.getIconView();
        sdIcon = diskBackupSdLayout.getIconView();
        dayIcon = diskBackupDayLayout.getIconView();
        weekIcon = diskBackupWeekLayout.getIconView();
        monthIcon = diskBackupMonthLayout.getIconView();
        unlimitedIcon = diskBackupUnlimitedLayout.getIconView();
    }

    private void initListeners() {
        routerBackupSwitch.setOnClickListener(this);
        diskRouterLayout.setOnClickListener(this);
        diskMobileLayout.setOnClickListener(this);
        diskBackupHdLayout.setOnClickListener(this);
        diskBackupSdLayout.setOnClickListener(this);
        diskBackupDayLayout.setOnClickListener(this);
        diskBackupWeekLayout.setOnClickListener(this);
        diskBackupMonthLayout.setOnClickListener(this);
        diskBackupUnlimitedLayout.setOnClickListener(this);
        backupSwitch.setOnSwitchChangedListener(this);
        checkTutorialText.setOnClickListener(this);
        cannotBackupText.setOnClickListener(this);
    }

    /**
     * Shown only when the period was shortened. Cancel puts back the original period, disk and
     * quality but not enable, and keeps the activity open so the user can leave again. OK saves
     * and finishes.
     */
    public void showExitConfirm(int resId) {
        getHelper().showConfirmDialog(resId, R.string.cancel, R.string.ok, true, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {
                setBackupPeriod(originalPeriod);
                setDiskTarget(originalDisk);
                setRecordQuality(originalQuality);
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                saveBackupSettings();
            }
        });
    }

    /**
     * A single OK dialog with no callback, used for storage and cloud warnings.
     */
    public void showHint(int resId) {
        getHelper().showSingleButtonDialog(resId, R.string.ok, true, null);
    }

    /**
     * Both paths finish the activity on success and on failure; failure also shows a message. If
     * the data needed for a save is absent, nothing is sent and the activity stays open.
     */
    public void saveBackupSettings() {
        if (deviceInfo.isMj1Supported()) {
            if (backupInfo != null) {
                showLoading(LOADING_SAVE);
                HttpClientFactory.getClient(deviceInfo.isMj1Supported()).uploadBackupInfo(deviceInfo.did, backupInfo, new Callback2<Boolean>() {
                    @Override
                    public void onFailure(int code, Bundle bundle) {
                        dismissLoading(LOADING_SAVE);
                        getHelper().showMessage(R.string.save_failed);
                        finish();
                    }

                    @Override
                    public void onSuccess(int code, Boolean result) {
                        dismissLoading(LOADING_SAVE);
                        finish();
                    }
                });
            }
        } else {
            if (serverDeviceInfo != null && serverDeviceInfo.routerBackup != null) {
                // Only these four fields are copied into the server record (its app_param). The
                // rest is sent back as it was loaded.
                serverDeviceInfo.routerBackup.enable = backupInfo.enable;
                serverDeviceInfo.routerBackup.resolution = backupInfo.resolution;
                serverDeviceInfo.routerBackup.backupPeriod = backupInfo.backupPeriod;
                serverDeviceInfo.routerBackup.userPath = backupInfo.userPath;
                // The updated routerBackup is written into appParam before the whole server record
                // is uploaded.
                serverDeviceInfo.routerBackup.save(serverDeviceInfo.appParam);
                AntsLog.d(TAG, "mServerDeviceInfoRouterBackup.mEnable=" + serverDeviceInfo.routerBackup.enable);
                showLoading(LOADING_SAVE);
                DeviceManager.getDeviceManager().setDeviceInfo(serverDeviceInfo).subscribe(new SafeObserver<JSONObject>() {
                    @Override
                    public void onSafeFailure(OkHttpException cloudHttpError) {
                        dismissLoading(LOADING_SAVE);
                        getHelper().showMessage(R.string.save_failed);
                        finish();
                    }

                    @Override
                    public void onSafeResponse(JSONObject data) {
                        dismissLoading(LOADING_SAVE);
                        // After a successful save, the device is queued for a sync so the stored
                        // device data picks up the new settings.
                        DeviceManager.getDeviceManager().queueSyncDevice(deviceUid);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llRouterBackupSwitch:
                // A click on the switch row goes through the same handler as touching the switch,
                // with the state flipped, so cloud checks still apply.
                onSwitchChanged(backupSwitch, !backupSwitch.isChecked());
                break;
            // Disk and period values match the ones refreshViews and the server use: router 0,
            // mobile 1; HD 0, SD 1; day 0, week 1, month 2, unlimited 3.
            case R.id.llDiskRouter:
                setDiskTarget(0);
                break;
            case R.id.llDiskMobile:
                setDiskTarget(1);
                break;
            case R.id.llDiskBackupHD:
                setRecordQuality(0);
                break;
            case R.id.llDiskBackupSD:
                setRecordQuality(1);
                break;
            case R.id.llDiskBackupDay:
                setBackupPeriod(0);
                break;
            case R.id.llDiskBackupWeek:
                setBackupPeriod(1);
                break;
            case R.id.llDiskBackupMonth:
                setBackupPeriod(2);
                break;
            case R.id.llDiskBackupUnlimited:
                setBackupPeriod(3);
                break;
            case R.id.tvVideoBackupCheckTutorial:
                startActivity(new Intent(this, CameraVideoBackupCheckTutorialActivity.class));
                break;
            case R.id.tvCameraVideoCanNotBackup:
                WebViewActivity.launch(CameraVideoBackupActivity.this, "", "http://www.vendor.example/home_faq/faq/55/?lang=cn");
                break;
        }
    }

    /**
     * If nothing was loaded or nothing changed, it just finishes. A period equal to or longer than
     * the original saves straight away. A shorter period needs confirmation first: for example, a
     * change from month (2) to day (0) shows the day hint through showExitConfirm.
     */
    @Override
    public void onNavigationIconClick(View view) {
        AntsLog.d(TAG, "onNavigationIconClick videoBackupInfo=" + backupInfo);
        if (backupInfo == null) {
            finish();
            return;
        }
        if (originalEnable == backupInfo.enable && originalDisk == backupInfo.userPath && originalQuality == backupInfo.resolution && originalPeriod == backupInfo.backupPeriod) {
            finish();
        } else {
            AntsLog.d(TAG, "videoBackupInfo.backupPeriod=" + backupInfo.backupPeriod + "org backupPeriod=" + originalPeriod);
            // Any other edit, such as disk or enable, saves without asking as long as the period
            // was not shortened.
            if (backupInfo.backupPeriod >= originalPeriod) {
                saveBackupSettings();
                return;
            }
            switch (backupInfo.backupPeriod) {
                case 0 :
                    showExitConfirm(R.string.storage_backup_hintDay);
                    break;
                case 1 :
                    showExitConfirm(R.string.storage_backup_hintWeek);
                    break;
                case 2 :
                    showExitConfirm(R.string.storage_backup_hintMonth);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turning on goes through setSwitchState's cloud checks. Turning off always succeeds and only
     * clears enable, keeping the other choices for the save.
     */
    @Override
    public void onSwitchChanged(zjSwitch view, boolean newState) {
        if (view == backupSwitch) {
            if (newState) {
                setSwitchState(newState);
            } else {
                backupSwitch.setChecked(false);
                routerBackupLayout.setVisibility(View.GONE);
                backupInfo.enable = 0;
            }
        }
    }
}
