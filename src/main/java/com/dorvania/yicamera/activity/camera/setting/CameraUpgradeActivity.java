/*
 * Shows a camera's current and available firmware, starts an upgrade and follows it until the
 * camera reports completion or failure. On open, onCreate asks the camera for its device info and
 * version, then fetchPreVersion chains into fetchLatestVersion, and refreshVersionViews draws the
 * resulting updateInfo. The upgrade button leads through a storage check, a confirm dialog and,
 * for some models, a battery check before the upgrade request goes out. Two handler tasks are then
 * armed: upgradeInfoPoller re-reads progress every pollInterval, and upgradeTimeoutTask fails the
 * download after five minutes without progress. Both tasks share upgradeProgress, retryCount,
 * waitingInstall and progressDialog with queryUpgradeStatus, and onUpgradeCompleted,
 * showUpgradeFailure and onDestroy each remove them.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.alert.api.CloudApi;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.config.LocalizedStringsJson;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.UpgradeProgressDialog;
import com.dorvania.yicamera.util.CommonUtils;
import com.syvolin.base.http.Response;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlVersionRecoverResp;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

@Route(path = "/camera/upgrade")
public class CameraUpgradeActivity extends SimpleBarRootActivity implements View.OnClickListener, zjSwitch.OnSwitchChangedListener {
    private static final String TAG = "CameraUpgradeActivity";
    /**
     * Set by refreshVersionViews when the current version already matches the newest one; together
     * with upgradeAvailable it picks the onClick branch.
     */
    private boolean latestAlready = false;
    /**
     * True once refreshVersionViews finds something to install; onCreate resets it to false before
     * the views are first drawn.
     */
    private boolean upgradeAvailable = false;

    /**
     * Set when the camera says it can update without a TF card and never cleared on this screen;
     * in onUpgradeCompleted it selects the single-button reboot dialog.
     */
    protected boolean updateWithoutSd = false;

    /**
     * upgradeStarted gates the statistics report in onPause. upgradeFinished is the result that
     * report sends: onUpgradeCompleted sets it and showUpgradeFailure clears it.
     */
    protected boolean upgradeStarted = false;
    protected boolean upgradeFinished = false;
    /**
     * Last progress percent seen, 0 to 100; on the cloud path a stored value of 100 is what lets
     * the next poll finish the upgrade.
     */
    protected int upgradeProgress;

    protected DeviceInfo deviceInfo;
    protected AntsCamera camera;
    /**
     * Holds the versions, messages and device flags that refreshVersionViews draws; the intent
     * extra, the camera replies and the cloud reply all write into this one object.
     */
    protected DeviceUpdateInfo updateInfo = new DeviceUpdateInfo(); // from activity bundle
    /**
     * Kept from the first device-info reply so its update_stat can decide, once the version
     * arrives, whether to resume tracking instead of offering a new upgrade.
     */
    private SMsgAVIoctrlDeviceInfoResp deviceInfoResp;
    /**
     * Used only for D201 devices: it is set when a poll first sees update_stat 2, after which each
     * poll also asks for install progress.
     */
    private boolean waitingInstall;

    private LabelLayout silentUpgradeLayout;
    private zjSwitch silentUpgradeSwitch;

    /**
     * A new dialog is created each time an upgrade starts or resumes, and the field is nulled on
     * dismissal. It must exist while the poller runs, because the cloud branch of
     * queryUpgradeStatus and queryInstallProgress use it directly.
     */
    protected UpgradeProgressDialog progressDialog;
    private TextView titleView;
    private TextView labelView;
    protected Button upgradeButton;

    /**
     * Delay in milliseconds before the first poll after an upgrade request: 3000 on the cloud path
     * and 5000 on the camera command path.
     */
    protected int progressTimeout = 5000;
    /**
     * Gap between polls once polling runs: 3 * 1000 = 3000 ms.
     */
    protected int pollInterval = 3 * 1000;
    /**
     * Counts poll replies that gave no usable progress, plus failed cloud calls; reaching 3 ends
     * the upgrade as a download failure. It is zeroed only when an upgrade starts or resumes and
     * when completion is detected, so misses add up over the whole upgrade rather than only in a
     * row.
     */
    protected int retryCount = 0;

    // Polls the upgrade state and reschedules itself.
    protected Runnable upgradeInfoPoller = new Runnable() {
        @Override
        public void run() {
            queryUpgradeStatus();
            AntsLog.d(TAG, "-----------getUpgradeInfoRunnable");
            // Removing any pending copy first keeps a single poll in the queue, so polls never
            // double up and shorten the interval.
            getHandler().removeCallbacks(upgradeInfoPoller);
            // The chain stops only when onUpgradeCompleted, showUpgradeFailure or onDestroy
            // removes this runnable.
            getHandler().postDelayed(upgradeInfoPoller, pollInterval);
        }
    };

    // Reports a failed download when no progress arrives in time.
    protected Runnable upgradeTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Each progress update removes and re-posts this task five minutes out, so it fires
            // only when progress stalls for that long.
            showDownloadFailed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the upgrade is being watched.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_upgrade);
        setTitle(R.string.update_version);
        Intent intent = getIntent();
        String uid = intent.getStringExtra("uid");
        // A uid whose device is no longer listed closes the screen.
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (deviceInfo == null) {
            finish();
            return;
        }
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();

        titleView = findViewById(R.id.txtTitle);
        labelView = findViewById(R.id.tvUpgradeLabel);
        silentUpgradeLayout = findView(R.id.llSilentUpgrade);
        silentUpgradeLayout.setOnClickListener(this);
        // At first the row is shown by device type alone; refreshVersionViews later also requires
        // the camera's silentUpgrade value to be above 0.
        silentUpgradeLayout.setVisibility(deviceInfo.isHtwo1() ? View.VISIBLE : View.GONE);
        // The row's indicator view is the switch, so a tap on the row and a flip of the switch
        // both end up in onSwitchChanged.
        silentUpgradeSwitch = (zjSwitch) silentUpgradeLayout.getIndicatorView();
        silentUpgradeSwitch.setOnSwitchChangedListener(this);

        upgradeButton = findView(R.id.btnUpgrade);
        // Both flags start false, so onClick cannot start an upgrade until refreshVersionViews
        // finds one.
        latestAlready = false;
        upgradeAvailable = false;
        // Update info passed in by the caller is drawn at once, before the camera answers; the
        // camera replies below then overwrite its device fields.
        if (getIntent().hasExtra("CAMERA_UPDATE_INFO_PARCELABLE")) {
            updateInfo = getIntent().getParcelableExtra("CAMERA_UPDATE_INFO_PARCELABLE");
            refreshVersionViews();
        }


        // Loading token 1 covers the whole query chain (device info, version, previous version and
        // cloud check), and the end points of that chain dismiss it.
        showLoading(1);
        // Inside these callbacks the parameter named deviceInfo is the camera's reply and hides
        // the DeviceInfo field, which is why the field is reached through
        // CameraUpgradeActivity.this.
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(SMsgAVIoctrlDeviceInfoResp deviceInfo) {
                deviceInfoResp = deviceInfo;
                updateInfo.silentUpgrade = deviceInfo.v2_silent_upgrade;
                // The firmware tag and region code fill serverName and protocol, which every later
                // checkFirmwareUpdate call sends to the cloud.
                updateInfo.serverName = CommonUtils.getFirmwareTag(CameraUpgradeActivity.this.deviceInfo, deviceInfo);
                updateInfo.protocol = CommonUtils.getRegionCode();
                // Any rollback value above 0 counts as recover support.
                updateInfo.supportRecover = deviceInfo.v2_extend_version_rollback > 0;
                // The version query is nested so that currentVersion is set only after the device
                // reply has filled the other fields.
                camera.getCommandHelper().doGetCameraVersion(new CameraCommandHelper.OnCommandResponse<String>() {
                    @Override
                    public void onResult(final String result) {
                        dismissLoading(1);
                        updateInfo.currentVersion = result;
                        // Starts the previous-version query, which in turn runs the cloud check;
                        // the resume check below runs without waiting for either.
                        fetchPreVersion();
                        // The code treats an update_stat of 1 or 2 at open as an upgrade already
                        // in progress and resumes tracking it; a value of 2 also gets the
                        // installing title.
                        if (deviceInfoResp != null && (deviceInfoResp.update_stat == 1 || deviceInfoResp.update_stat == 2)) {
                            progressDialog = UpgradeProgressDialog.newInstance(100);
                            progressDialog.show(getSupportFragmentManager(), "progress");
                            progressDialog.setCancelableOnTouchOutside(false);
                            if (deviceInfoResp.update_stat == 2) {
                                progressDialog.setTitle(R.string.update_hint_installingFirmware);
                            }
                            // The dialog starts at the camera's reported percent, such as 37,
                            // instead of 0.
                            upgradeProgress = deviceInfoResp.update_progress;
                            progressDialog.setProgress(upgradeProgress);
                            retryCount = 0;
                            getHandler().removeCallbacks(upgradeInfoPoller);
                            // post rather than postDelayed, so the first resumed poll runs right
                            // away; a fresh start waits progressTimeout instead.
                            getHandler().post(upgradeInfoPoller);
                            // 5 * 60 * 1000 = 300000 ms before the download is reported as failed,
                            // unless progress resets it.
                            getHandler().postDelayed(upgradeTimeoutTask, 5 * 60 * 1000);
                            upgradeStarted = true;
                        }
                    }

                    // A failed version read clears the new-version fields and still redraws, so
                    // with needUpdate false no upgrade is offered.
                    @Override
                    public void onError(int error) {
                        dismissLoading(1);
                        getHelper().showToast(R.string.update_failed_getNewVersion);
                        updateInfo.newVersion = "";
                        updateInfo.newMessage = "";
                        updateInfo.needUpdate = false;
                        refreshVersionViews();
                    }
                });
            }

            // Only the loading indicator is cleared; the views keep whatever the intent extra
            // drew, or their layout defaults.
            @Override
            public void onError(int error) {
                dismissLoading(1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing both tasks stops the poll chain, which would otherwise keep querying and
        // touching views after the activity is gone.
        super.onDestroy();
        getHandler().removeCallbacks(upgradeInfoPoller);
        getHandler().removeCallbacks(upgradeTimeoutTask);
    }

    @Override
    protected void onPause() {
        // Reported on every pause once an upgrade has begun, so one upgrade can be reported more
        // than once, each time with the progress and finished flag at that moment.
        if (upgradeStarted) {
            StatisticHelper.reportCameraUpdateResult(this, upgradeFinished, deviceInfo.deviceModel, upgradeProgress);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void queryUpgradeStatus() {
        // Runs once per poll. Mj1-supported devices are checked through the cloud firmware
        // service, all others through a camera device-info command, and the return keeps the two
        // paths apart.
        if (deviceInfo.isMj1Supported()) {
            CloudApi api = HttpClientFactory.getClient(deviceInfo.isMj1Supported());
            api.checkFirmwareUpdate(deviceInfo.deviceModel, deviceInfo.did, deviceInfo.productId, updateInfo.serverName, updateInfo.protocol, deviceInfo.uid, updateInfo.currentVersion, new Callback2<DeviceUpdateInfo>() {

                @Override
                public void onSuccess(int code, DeviceUpdateInfo result) {
                    // Replies that arrive after finish has been called are dropped, so no dialog
                    // appears on a closing screen.
                    if (isFinishing()) return;
                    // Completion is decided from the value the previous poll stored: a poll that
                    // stores 100 lets the next poll, 3 seconds later, call onUpgradeCompleted.
                    if (upgradeProgress == 100) {
                        retryCount = 0;
                        onUpgradeCompleted();
                    } else {
                        // -1 marks a reply with no usable progress. For example, otaStatus
                        // "downloading" with otaProgress 42 gives 42, and "downloaded" or
                        // "installing" gives 100. An out-of-range value such as 120, any other
                        // status, or updating false gives -1.
                        int progress = -1;
                        if (result != null && result.updating) {
                            if ("downloading".equals(result.otaStatus)) {
                                if (result.otaProgress >= 0 && result.otaProgress <= 100) {
                                    progress = result.otaProgress;
                                }
                            } else if ("downloaded".equals(result.otaStatus) || "installing".equals(result.otaStatus)) {
                                progress = 100;
                            }
                        }

                        // Any usable value, even a repeat of the last one, pushes the five-minute
                        // timeout back.
                        if (progress != -1) {
                            upgradeProgress = progress;
                            progressDialog.setProgress(progress);
                            getHandler().removeCallbacks(upgradeTimeoutTask);
                            getHandler().postDelayed(upgradeTimeoutTask, 5 * 60 * 1000);
                        } else {
                            // With a 3000 ms pollInterval, three empty replies in a row end the
                            // upgrade about 6 seconds after the first one; empty replies spread
                            // over the upgrade add up the same way.
                            retryCount++;
                        }
                        if (retryCount >= 3) {
                            showDownloadFailed();
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, Bundle args) {
                    if (isFinishing()) return;
                    // A failed cloud call counts toward the same three misses.
                    if (++retryCount >= 3) {
                        showDownloadFailed();
                    }
                }
            });
            return;
        }

        camera.connect();
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(SMsgAVIoctrlDeviceInfoResp deviceInfo) {
                // Progress is stored on every reply, but the dialog and the timeout react only to
                // values above 0, so a reply of 0 neither moves the bar nor extends the timeout.
                upgradeProgress = deviceInfo.update_progress;
                if (deviceInfo.update_progress > 0 && progressDialog != null) {
                    progressDialog.setProgress(deviceInfo.update_progress);
                    getHandler().removeCallbacks(upgradeTimeoutTask);
                    getHandler().postDelayed(upgradeTimeoutTask, 5 * 60 * 1000);
                }

                AntsLog.d(TAG, "deviceInfo.update_progress = " + deviceInfo.update_progress);
                AntsLog.d(TAG, "deviceInfo.update_stat = " + deviceInfo.update_stat);
                // The install-progress query starts on the poll after the one that first saw
                // update_stat 2, because waitingInstall is set only further down.
                if (CameraUpgradeActivity.this.deviceInfo.isD201() && waitingInstall) {
                    queryInstallProgress();
                }
                // Outcome by update_stat: 2 waits for install progress on a D201 and completes at
                // once on other models, 3 fails as a download error, 4 fails as an install error,
                // 5 completes, and any other value waits for the next poll.
                if (deviceInfo.update_stat == 2) {
                    if (CameraUpgradeActivity.this.deviceInfo.isD201()) {
                        waitingInstall = true;
                    } else {
                        onUpgradeCompleted();
                    }
                } else if (deviceInfo.update_stat == 3) {
                    showDownloadFailed();
                } else if (deviceInfo.update_stat == 4) {
                    showUpgradeFailure(R.string.update_failed_upgradeFirmware);
                } else if (deviceInfo.update_stat == 5) {
                    onUpgradeCompleted();
                }
            }

            @Override
            public void onError(int error) {
                AntsLog.d(TAG, "deviceInfo.update_progress : errorCode = " + error);
                // A failed query re-enables the button, but the poll chain keeps running and asks
                // again.
                upgradeButton.setEnabled(true);
            }
        });
    }

    /**
     * Called from a D201 poll while waitingInstall is set; it reads the install percent from the
     * camera and retitles the dialog on each call.
     */
    private void queryInstallProgress() {
        progressDialog.setTitle(R.string.update_hint_installingFirmware);
        camera.getCommandHelper().getUpgradeProgress(new CameraCommandHelper.OnCommandResponse<Integer>() {
            @Override
            public void onResult(Integer progress) {
                progressDialog.setProgress(progress);
                AntsLog.d(TAG, "deviceInfo.install_progress = " + progress);
                // 100 or more completes the upgrade; lower values keep the dialog open, and an
                // error is ignored until the next poll asks again.
                if (progress >= 100) {
                    onUpgradeCompleted();
                }
            }

            @Override
            public void onError(int error) {

            }
        });
    }

    /**
     * Asks the cloud whether firmware newer than currentVersion exists for this model, tag and
     * region, then redraws; it runs only after fetchPreVersion succeeds.
     */
    private void fetchLatestVersion() {
        CloudApi api = HttpClientFactory.getClient(deviceInfo.isMj1Supported());
        api.checkFirmwareUpdate(deviceInfo.deviceModel, deviceInfo.did, deviceInfo.productId, updateInfo.serverName, updateInfo.protocol, deviceInfo.uid,
                updateInfo.currentVersion, new Callback2<DeviceUpdateInfo>() {
                    @Override
                    public void onSuccess(int code, DeviceUpdateInfo response) {
                        dismissLoading(1);
                        // Only the shared success code with a body counts; any other code is
                        // treated like a failure and empties the new-version fields, so no upgrade
                        // is offered.
                        if (code == Response.getSuccessCode() && response != null) {
                            updateInfo.needUpdate = response.needUpdate;
                            updateInfo.forceUpdate = response.forceUpdate;
                            updateInfo.newVersion = response.newVersion;
                            updateInfo.newMessage = response.newMessage;
                            updateInfo.multiMessage = response.multiMessage;
                            updateInfo.downloadPath = response.downloadPath;
                        } else {
                            getHelper().showToast(R.string.update_failed_getNewVersion);
                            updateInfo.needUpdate = false;
                            updateInfo.forceUpdate = false;
                            updateInfo.newVersion = "";
                            updateInfo.newMessage = "";
                            updateInfo.multiMessage = "";
                            updateInfo.downloadPath = "";
                        }
                        refreshVersionViews();
                    }

                    @Override
                    public void onFailure(int errorCode, Bundle args) {
                        // A network failure shows a toast and redraws with no new version.
                        dismissLoading(1);
                        getHelper().showToast(R.string.update_failed_getNewVersion);
                        updateInfo.needUpdate = false;
                        updateInfo.forceUpdate = false;
                        updateInfo.newVersion = "";
                        updateInfo.newMessage = "";
                        updateInfo.downloadPath = "";
                        refreshVersionViews();
                    }
                });
    }

    /**
     * Reads the camera's previous firmware version, which the recover comparison in
     * refreshVersionViews uses, and only then runs the cloud check; an error ends the chain
     * without a cloud check.
     */
    private void fetchPreVersion() {
        camera.getCommandHelper().getPreVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(String result) {
                AntsLog.i(TAG, "getPreVersion-onResult:" + result);
                updateInfo.preVersion = result;
                fetchLatestVersion();
            }

            @Override
            public void onError(int error) {
                AntsLog.i(TAG, "getPreVersion-onError =" + error);
                dismissLoading(1);
            }
        });
    }

    private void refreshVersionViews() {
        // The row needs both the device type and a silentUpgrade value above 0; the switch shows
        // on only for 2, so a value of 1 draws it off.
        if (this.updateInfo.silentUpgrade > 0 && deviceInfo.isHtwo1()) {
            silentUpgradeLayout.setVisibility(View.VISIBLE);
            silentUpgradeSwitch.setChecked(this.updateInfo.silentUpgrade == 2);
        } else {
            silentUpgradeLayout.setVisibility(View.GONE);
        }
        TextView tvCameraUpgradeMemo = findViewById(R.id.tvCameraUpgradeMemo);
        // multiMessage must not be null here, since equals is called on it; an empty value falls
        // back to newMessage.
        if (this.updateInfo.multiMessage.equals("")) {
            tvCameraUpgradeMemo.setText(this.updateInfo.newMessage);
        } else {
            // The JSON map is read only for the ja-JP locale; every other locale keeps newMessage
            // even when multiMessage is set.
            LocalizedStringsJson multiString = new LocalizedStringsJson(this.updateInfo.multiMessage);
            if (RegionManager.resolveLocale().equals("ja-JP")) {
                tvCameraUpgradeMemo.setText(multiString.localizedMap.get("ja-JP"));
            } else {
                tvCameraUpgradeMemo.setText(this.updateInfo.newMessage);
            }
        }
        // Lets long release notes scroll inside the text view.
        tvCameraUpgradeMemo.setMovementMethod(ScrollingMovementMethod.getInstance());

        TextView tvCurrentVersionNo = findViewById(R.id.tvCurrentVersionNo);
        tvCurrentVersionNo.setText(updateInfo.currentVersion);

        TextView tvNewVersionNo = findViewById(R.id.tvNewVersionNo);
        updateInfo.supportRecover = false;
        AntsLog.d(TAG, updateInfo.toString());

        // The recover layout needs support plus all three versions; otherwise the else branch
        // below draws the plain update layout.
        if (updateInfo.supportRecover && !TextUtils.isEmpty(updateInfo.currentVersion) && !TextUtils.isEmpty(updateInfo.newVersion) && !TextUtils.isEmpty(updateInfo.preVersion)) {
            // Each version must contain at least one underscore, because index 1 of the split is
            // read. For example, "x_1.2.3_y" yields the segment "1.2.3", and only these segments
            // are compared.
            String[] currentParts = updateInfo.currentVersion.split("_");
            String[] newParts = updateInfo.newVersion.split("_");
            String[] preParts = updateInfo.preVersion.split("_");

            String currentSegment = currentParts[1];
            String newSegment = newParts[1];
            String preSegment = preParts[1];
            // needUpdate is checked before the segment tests, so an available update is always
            // offered first.
            if (updateInfo.needUpdate) {
                titleView.setText(R.string.update_currentVersion01);
                labelView.setText(R.string.update_version_latestNo);
                tvCurrentVersionNo.setText(updateInfo.currentVersion);
                tvNewVersionNo.setText(updateInfo.newVersion);
                upgradeButton.setText(R.string.update_update);
                upgradeAvailable = true;
            } else if (currentSegment.compareTo(newSegment) == 0 && currentSegment.compareTo(preSegment) != 0) {
                titleView.setText(R.string.update_version_hint_latestAlready);
                labelView.setText(R.string.update_version_history);
                tvCurrentVersionNo.setText(updateInfo.currentVersion);
                tvNewVersionNo.setText(updateInfo.preVersion);
                upgradeButton.setText(R.string.update_recover);
            } else if (currentSegment.compareTo(newSegment) == 0 && currentSegment.compareTo(preSegment) == 0) {
                titleView.setText(R.string.update_version_hint_latestAlready);
                labelView.setText(R.string.update_version_history);
                tvCurrentVersionNo.setText(updateInfo.currentVersion);
                tvNewVersionNo.setText(updateInfo.preVersion);
                upgradeButton.setText(R.string.update_update);
                latestAlready = true;
                upgradeAvailable = true;
            }
            // The button is shown in all three cases, and also when none of them match.
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeButton.setOnClickListener(this);
        } else {

            tvNewVersionNo.setText(updateInfo.newVersion);
            // With no update, only the label text changes and the button keeps its current
            // visibility.
            if (!updateInfo.needUpdate) {
                TextView tvUpgradeLabel = findViewById(R.id.tvUpgradeLabel);
                tvUpgradeLabel.setText(R.string.update_version_latestNo);
            } else {
                // latestAlready is cleared so that onClick goes to the storage check.
                upgradeAvailable = true;
                latestAlready = false;
                upgradeButton.setVisibility(View.VISIBLE);
            }
            upgradeButton.setText(R.string.update_update);
            // The listener is set on every redraw, and each call replaces the previous one.
            upgradeButton.setOnClickListener(this);
        }

    }

    /**
     * First step of an upgrade: it confirms the camera can receive firmware before asking the
     * user. The button stays disabled until a dialog is cancelled, a check fails or a failure is
     * shown, so repeated taps cannot start a second upgrade.
     */
    private void checkStorageForUpdate() {
        // Cleared so that a D201 install phase left from an earlier attempt does not make the
        // first polls ask for install progress.
        waitingInstall = false;
        upgradeButton.setEnabled(false);
        // Token 2 keeps this indicator apart from the one shown during the version queries.
        showLoading(2);
        camera.connect();
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(SMsgAVIoctrlDeviceInfoResp deviceInfo) {
                dismissLoading(2);
                // Support for updating without a TF card (interface_version at least 1 and
                // update_without_tf 1) skips the storage test. Otherwise total and free must both
                // be above 0; a total or free of 0 shows the insert-card prompt.
                if (deviceInfo.interface_version >= 1 && deviceInfo.update_without_tf == 1) {
                    updateWithoutSd = true;
                    showUpdateConfirmDialog();
                } else if (deviceInfo.total > 0 && deviceInfo.free > 0) {
                    showUpdateConfirmDialog();
                } else {
                    getHelper().showPrompt(R.string.update_hint_insertSDCard);
                    upgradeButton.setEnabled(true);
                }
            }

            @Override
            public void onError(int error) {
                dismissLoading(2);
                upgradeButton.setEnabled(true);
            }
        });
    }

    /**
     * Called from the confirm dialog for D201, W12ga and W102s only; it reads battery and charger
     * state before sending the upgrade. A D201 needs at least 50 percent even on a charger, while
     * the others pass with a charger plugged in or at least 50 percent. For example, 40 percent
     * with the charger in blocks a D201 but lets a W12ga go on.
     */
    private void checkBatteryAndUpgrade() {
        camera.getCommandHelper().getRealtimeState(new CameraCommandHelper.OnCommandResponse<SMsAVIoctrlGetRealtimeStateResp>() {
            @Override
            public void onResult(SMsAVIoctrlGetRealtimeStateResp state) {
                if (state != null) {
                    AntsLog.D("getDeviceInfo battery: " + state.battery_precent + "  charge: " + state.charger_plugin + " signal: " + state.signal_quality);
                    int battery = state.battery_precent;
                    boolean charger = state.charger_plugin == 1;
                    if ((deviceInfo.isD201() && battery < 50) || (!deviceInfo.isD201() && !charger && battery < 50)) {
                        // Both buttons of the low-battery dialog only re-enable the upgrade
                        // button, and no upgrade is sent.
                        getHelper().showConfirmDialog(R.string.cameraSetting_fw_update_battery_low_pop, new OnDialogButtonClickListener() {
                            @Override
                            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                                upgradeButton.setEnabled(true);
                            }

                            @Override
                            public void onDialogRightBtnClick(SimpleDialog dialog) {
                                upgradeButton.setEnabled(true);
                            }
                        });
                    } else {
                        // Mj1-supported devices start through the cloud, while the others get the
                        // download path in a camera command. Both replies are ignored, because
                        // progress comes only from the poller.
                        if (deviceInfo.isMj1Supported()) {
                            CloudApi api = HttpClientFactory.getClient(deviceInfo.isMj1Supported());
                            api.fetchString(deviceInfo.did, deviceInfo.productId, new Callback2<String>() {
                                @Override
                                public void onSuccess(int what, String result) {

                                }

                                @Override
                                public void onFailure(int errorCode, Bundle args) {

                                }
                            });
                            // The cloud path waits 3 seconds before its first poll and the camera
                            // path waits 5 seconds.
                            progressTimeout = 3 * 1000;
                        } else {
                            camera.getCommandHelper().doSendUpgradeCommand(updateInfo.downloadPath, new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
                                @Override
                                public void onResult(SMsgAVIoctrlDeviceInfoResp result) {

                                }

                                @Override
                                public void onError(int error) {

                                }
                            });
                            progressTimeout = 5 * 1000;
                        }

                        StatisticHelper.reportClickEvent(CameraUpgradeActivity.this, StatisticHelper.ClickEvent.UPGRADE);

                        // A fresh progress dialog at 0, which an outside touch cannot cancel, is
                        // shown before the poller starts.
                        progressDialog = UpgradeProgressDialog.newInstance(100);
                        progressDialog.show(getSupportFragmentManager(), "progress");
                        progressDialog.setCancelableOnTouchOutside(false);
                        upgradeProgress = 0;
                        retryCount = 0;
                        // Same start sequence as in showUpdateConfirmDialog: clear any pending
                        // poll, schedule the first poll after progressTimeout, then arm the
                        // five-minute timeout.
                        getHandler().removeCallbacks(upgradeInfoPoller);
                        getHandler().postDelayed(upgradeInfoPoller, progressTimeout);
                        getHandler().postDelayed(upgradeTimeoutTask, 5 * 60 * 1000);
                        upgradeStarted = true;
                    }
                }
            }

            @Override
            public void onError(int error) {
                upgradeButton.setEnabled(true);
            }
        });
    }

    /**
     * Same storage test as checkStorageForUpdate, but it leads to the recover dialog;
     * waitingInstall is not touched here because recover does not poll.
     */
    private void checkStorageForRecover() {
        upgradeButton.setEnabled(false);
        showLoading(2);
        camera.connect();
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(SMsgAVIoctrlDeviceInfoResp deviceInfo) {
                dismissLoading(2);
                if (deviceInfo.interface_version >= 1 && deviceInfo.update_without_tf == 1) {
                    updateWithoutSd = true;
                    showAutoRecoverDialog();
                } else if (deviceInfo.total > 0 && deviceInfo.free > 0) {
                    showAutoRecoverDialog();
                } else {
                    getHelper().showPrompt(R.string.update_hint_insertSDCard);
                    upgradeButton.setEnabled(true);
                }
            }

            @Override
            public void onError(int error) {
                dismissLoading(2);
                upgradeButton.setEnabled(true);
            }
        });
    }

    /**
     * Confirm step shown once storage passes. The right button sends D201, W12ga and W102s through
     * checkBatteryAndUpgrade and starts the upgrade at once for the rest, using the same steps;
     * the left button only re-enables the upgrade button.
     */
    public void showUpdateConfirmDialog() {
        getHelper().showConfirmDialog(R.string.update_hint_updating02, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                upgradeButton.setEnabled(true);
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                if (deviceInfo.isD201() || deviceInfo.isW12ga() || deviceInfo.isW102s()) {
                    checkBatteryAndUpgrade();
                } else {
                    if (deviceInfo.isMj1Supported()) {
                        CloudApi api = HttpClientFactory.getClient(deviceInfo.isMj1Supported());
                        api.fetchString(deviceInfo.did, deviceInfo.productId, new Callback2<String>() {
                            @Override
                            public void onSuccess(int what, String result) {

                            }

                            @Override
                            public void onFailure(int errorCode, Bundle args) {

                            }
                        });
                        progressTimeout = 3 * 1000;
                    } else {
                        camera.getCommandHelper().doSendUpgradeCommand(updateInfo.downloadPath, new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
                            @Override
                            public void onResult(SMsgAVIoctrlDeviceInfoResp result) {

                            }

                            @Override
                            public void onError(int error) {

                            }
                        });
                        progressTimeout = 5 * 1000;
                    }
                    StatisticHelper.reportClickEvent(CameraUpgradeActivity.this, StatisticHelper.ClickEvent.UPGRADE);

                    progressDialog = UpgradeProgressDialog.newInstance(100);
                    progressDialog.show(getSupportFragmentManager(), "progress");
                    progressDialog.setCancelableOnTouchOutside(false);
                    upgradeProgress = 0;
                    retryCount = 0;
                    getHandler().removeCallbacks(upgradeInfoPoller);
                    getHandler().postDelayed(upgradeInfoPoller, progressTimeout);
                    getHandler().postDelayed(upgradeTimeoutTask, 5 * 60 * 1000);
                    upgradeStarted = true;
                }
            }
        });
    }

    /**
     * Shows the latest-version notice; both buttons just close it.
     */
    private void showLatestVersionDialog() {
        getHelper().showMessageDialog(R.string.update_version_hint_latestAlready, R.string.ok, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {

            }
        });
    }

    /**
     * Download failures from the timeout, from three poll misses or from update_stat 3 all end
     * here with the network message.
     */
    public void showDownloadFailed() {
        showUpgradeFailure(R.string.update_hint_failed_download_checkNetwork);
    }

    /**
     * Ends an upgrade attempt in failure: waitingInstall is cleared at once on the calling thread,
     * and the rest goes through doInUI, since the callers include camera and cloud callbacks.
     */
    public void showUpgradeFailure(final int messageId) {
        waitingInstall = false;
        doInUI(new Runnable() {
            @Override
            public void run() {
                // Stopping both tasks first keeps a pending poll or timeout from raising a second
                // failure dialog.
                getHandler().removeCallbacks(upgradeInfoPoller);
                getHandler().removeCallbacks(upgradeTimeoutTask);
                upgradeFinished = false;
                upgradeButton.setEnabled(true);
                // The dialog is dismissed only when visible; dismissAllowingStateLoss avoids an
                // exception if the activity state has already been saved.
                if (progressDialog != null && progressDialog.isVisible()) {
                    progressDialog.dismissAllowingStateLoss();
                    progressDialog = null;
                }
                // With a null listener, the dialog only closes.
                getHelper().showMessageDialog(messageId, R.string.ok, null);
            }
        });
    }

    /**
     * Runs through doInUI with 500 passed along. Both the poller and the timeout task are removed here.
     */
    public void onUpgradeCompleted() {
        doInUI(new Runnable() {
            @Override
            public void run() {
                // Stored per camera UID: the need-update flag is set to false and the prompt time
                // to 0.
                getHelper().putBoolean("NEED_UPDATE" + camera.getUID(), false);
                getHelper().putLong("UPDATE_UPGRADE_PROMPT_TIME" + camera.getUID(), 0L);

                getHandler().removeCallbacks(upgradeInfoPoller);
                getHandler().removeCallbacks(upgradeTimeoutTask);
                upgradeFinished = true;
                if (progressDialog != null && progressDialog.isVisible()) {
                    // The bar is set to 100 before dismissing, so the last frame shows it full.
                    progressDialog.setProgress(100);
                    progressDialog.dismissAllowingStateLoss();
                    progressDialog = null;
                }
                // Upgrades done without a TF card, and Mj1-supported ones, get a single OK that
                // reboots. The others get a confirm dialog where cancel re-enables the button and
                // confirm reboots. A D201 gets its own finished message in both.
                if (updateWithoutSd || deviceInfo.isMj1Supported()) {
                    getHelper().showMessageDialog(deviceInfo.isD201() ? R.string.update_hint_finished02 : R.string.update_hint_device_downloadSuccess1, R.string.ok, new OnDialogButtonClickListener() {
                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog dialog) {

                        }

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog dialog) {
                            rebootAndExit();
                            getHelper().showToast(R.string.update_hint_auto_recover);
                        }
                    });
                } else {
                    getHelper().showConfirmDialog(deviceInfo.isD201() ? R.string.update_hint_finished02 : R.string.update_hint_device_downloadSuccess3, new OnDialogButtonClickListener() {
                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog dialog) {
                            upgradeButton.setEnabled(true);
                        }

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog dialog) {
                            rebootAndExit();
                            getHelper().showToast(R.string.update_hint_auto_recover);
                        }
                    });
                }
            }
        }, 500);
    }

    /**
     * Sends the reboot command and returns to MainActivity. CLEAR_TOP with SINGLE_TOP reuses an
     * existing MainActivity and drops the activities above it, and finish closes this screen.
     */
    protected void rebootAndExit() {
        camera.getCommandHelper().rebootDevice();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpgrade:
                // Decision order: an available upgrade that is not the latest starts the storage
                // check, and one marked latest only shows the notice. Failing both, recover
                // support leads to the recover storage check, and anything else shows the
                // latest-version notice.
                if (upgradeAvailable && !latestAlready) {
                    checkStorageForUpdate();
                } else if (upgradeAvailable && latestAlready) {
                    showLatestVersionDialog();
                } else if (updateInfo.supportRecover) {
                    checkStorageForRecover();
                } else {
                    showLatestVersionDialog();
                }
                break;
            case R.id.llSilentUpgrade:
                // A tap on the row is passed on as a flip of the switch's current state.
                onSwitchChanged(silentUpgradeSwitch, !silentUpgradeSwitch.isChecked());
                break;
            default:

                break;
        }
    }

    @Override
    public void onSwitchChanged(zjSwitch switchView, final boolean isChecked) {
        // Other switches are ignored.
        if (switchView == this.silentUpgradeSwitch) {
            AntsLog.d(TAG, "silentUpgrade status:" + isChecked);
            // 2 means on and 1 means off, matching refreshVersionViews, where 2 shows as checked.
            // The switch changes at once without waiting for the reply, and an error sets it back.
            camera.getCommandHelper().setSilentUpgrade(isChecked ? 2 : 1, new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(SMsgAVIoctrlDeviceInfoResp result) {

                }

                @Override
                public void onError(int error) {
                    silentUpgradeSwitch.setChecked(!isChecked);
                }
            });
            silentUpgradeSwitch.setChecked(isChecked);
        }
    }

    /**
     * Last step of recover: on confirm it asks the camera to return to its previous version. A
     * result of 1 goes back to MainActivity, other results leave the screen open with the button
     * still disabled, and an error shows the network failure dialog.
     */
    public void showAutoRecoverDialog() {
        getHelper().showConfirmDialog(R.string.update_hint_auto_recover, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                upgradeButton.setEnabled(true);
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                camera.getCommandHelper().setVersionRecover(new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlVersionRecoverResp>() {
                    @Override
                    public void onResult(SMsgAVIoctrlVersionRecoverResp result) {
                        AntsLog.d(TAG, "setVersionRecover getResult=" + result.getResult());
                        if (result.getResult() == 1) {
                            Intent intent = new Intent(CameraUpgradeActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onError(int error) {
                        AntsLog.d(TAG, "setVersionRecover onError=" + error);
                        getHelper().showMessageDialog(R.string.update_hint_failed_download_checkNetwork, R.string.ok, new OnDialogButtonClickListener() {
                            @Override
                            public void onDialogLeftBtnClick(SimpleDialog dialog) {

                            }

                            @Override
                            public void onDialogRightBtnClick(SimpleDialog dialog) {

                            }
                        });
                    }
                });
            }
        });
    }
}
