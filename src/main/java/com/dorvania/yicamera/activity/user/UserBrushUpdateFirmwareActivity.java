/*
 * Runs a firmware update through a bound UpdateFirmwareTcpService and mirrors its progress on
 * screen. onCreate binds the service; once connected, the activity hands it messageHandler and
 * starts its query thread. From then on the service reports through numbered messages that start
 * the upload, move the progress bar, finish or fail. Two flags, downloadFailed and
 * updateSucceeded, record the outcome and decide what back and the toolbar icon do. The retry
 * button resets the screen and restarts the query thread, and onDestroy releases the binding.
 */
package com.dorvania.yicamera.activity.user;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.service.UpdateFirmwareTcpService;
import com.dorvania.yicamera.util.WifiAdmin;
import com.dorvania.yicamera.view.UserFirmwareUpdatingView;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.log.AntsLog;

public class UserBrushUpdateFirmwareActivity extends SimpleBarRootActivity {

    private Button nextButton;
    private Button retryButton;
    private TextView progressText;
    private TextView transferText;
    private ProgressBar uploadProgressBar;
    private TextView firmwareText;
    private UserFirmwareUpdatingView updatingView;
    private TextView currentWifiText;

    /**
     * True only while a binding is held: it is set from bindService's result and cleared after
     * unbindService, so unbinding happens at most once.
     */
    private boolean serviceBound;
    private UpdateFirmwareTcpService firmwareService;

    /**
     * Set by showUpdateError and cleared by retry; while true, leaving the screen needs no
     * confirmation.
     */
    private boolean downloadFailed = false;
    private boolean updateSucceeded = false;//更新结束

    /**
     * Counts query restarts triggered by message 9, and is reset to 0 once it reaches three.
     */
    private int stepCount = 0;

    @Override
    public void onNavigationIconClick(View v) {
        // Makes the same three-way choice as onBackPressed: a failed update leaves normally, a
        // finished one returns to the main screen, and a running one only shows a hint.
        if (downloadFailed) {
            super.onNavigationIconClick(v);
        } else if (updateSucceeded) {
            goToMain();
        } else {
            showExitConfirm(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (downloadFailed) {
            //更新失败时直接退出返回上级
            super.onBackPressed();
        } else if (updateSucceeded) {
            //更新结束直接返回主界面
            goToMain();
        } else {
            showExitConfirm(true);
        }
    }

    /**
     * With true, only the auto-complete hint is shown and the screen stays open; with false, a
     * confirm dialog goes to the main screen on the right button and does nothing on the left.
     */
    private void showExitConfirm(boolean autoComplete) {
        if (autoComplete) {
            getHelper().showHintDialog(R.string.update_hint_autoComplete, null);
        } else {
            getHelper().showConfirmDialog(R.string.update_hint_cancelConfirm, new OnDialogButtonClickListener() {
                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    goToMain();
                }

                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }
            });
        }
    }

    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message codes come from the service; msg.arg1 carries a percentage for 5 to 7,
            // and msg.obj is read as a String for 2, 0 and 9.
            switch (msg.what) {
                case 3:
                    AntsLog.d("UserBrushUpdateFirmwareActivity", "MSG_START");
                    // The upload thread is started here rather than at bind time, so it runs only
                    // once the service sends message 3.
                    firmwareService.startUploadThread();
                    transferText.setText(R.string.update_hint_transporting);
                    break;
                case 5:
                case 6:
                case 7:
                    AntsLog.d("UserBrushUpdateFirmwareActivity", "MSG_PROCESS_UPLOADING");
                    uploadProgressBar.setProgress(msg.arg1);
                    progressText.setText(msg.arg1 + "%");
                    // From 70% on, the label switches to the updating text. For example, arg1 = 72
                    // sets the bar to 72, shows "72%" and changes the label, while 69 keeps the
                    // transporting text.
                    if (msg.arg1 >= 70) {
                        transferText.setText(R.string.update_hint_updating01);
                    }
                    break;
                case 2:
                    AntsLog.d("UserBrushUpdateFirmwareActivity", "MSG_FINISH");
                    uploadProgressBar.setProgress(100);
                    progressText.setText("100%");
                    updatingView.freezeWave();//冻结波动效果
                    // Set at once, before the delayed UI swap, so back or the toolbar icon already
                    // lead to the main screen during the one-second wait.
                    updateSucceeded = true;
                    final String safeVersion = (String) msg.obj;
                    // After one second the progress widgets are hidden, and the success image, the
                    // reported version from msg.obj and the next button are shown.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadProgressBar.setVisibility(View.INVISIBLE);
                            progressText.setVisibility(View.INVISIBLE);
                            updatingView.stopAnimation();
                            updatingView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_brush_update_fireware_success_tips));
                            transferText.setText(R.string.update_hint_updateSuccess);
                            String lastVersion = getString(R.string.update_currentVersion) + " " + safeVersion;
                            firmwareText.setText(lastVersion);
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    }, 1000);

                    break;
                case 1:
                    AntsLog.d("UserBrushUpdateFirmwareActivity", "MSG_CANCEL");
                    break;
                case 0:
                    AntsLog.d("UserBrushUpdateFirmwareActivity", "MSG_ERR");
                    updatingView.stopAnimation();
                    showUpdateError((String) msg.obj);
                    break;
                case 9:
                    // Allows three query restarts before giving up: messages one to three restart
                    // the query and raise stepCount to 3, and the fourth shows the error and
                    // resets the count.
                    if (stepCount == 3) {
                        stepCount = 0;
                        updatingView.stopAnimation();
                        showUpdateError((String) msg.obj);
                    } else {
                        // firmwareService stays null until onServiceConnected runs, hence the
                        // check before restarting the query.
                        if (firmwareService != null) {
                            firmwareService.startQueryThread();
                        }
                        stepCount++;
                    }
                    break;
            }
        }
    };

    /**
     * Requires firmwareService to be set. All three service threads are stopped before the failure
     * screen and retry button are shown.
     */
    private void showUpdateError(String errorMsg) {
        firmwareService.stopUploadThread();
        firmwareService.stopMsgThread();
        firmwareService.stopQueryThread();
        transferText.setText(R.string.update_hint_failed_download_checkNetwork);
        updatingView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_brush_update_firmware_err_tips));
        firmwareText.setText("");
        retryButton.setVisibility(View.VISIBLE);
        downloadFailed = true;
        // Shows a hint naming kami_restore when the phone is on another network or on none (null
        // SSID), and hides it when already connected to kami_restore.
        String currentWifi = getCurrentWifiSsid();
        if (!"kami_restore".equals(currentWifi)) {
            currentWifiText.setText(Html.fromHtml(String.format(getString(R.string.update_hint_networkBroken), "kami_restore")));
            currentWifiText.setVisibility(View.VISIBLE);
        } else {
            currentWifiText.setVisibility(View.INVISIBLE);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AntsLog.i("UserBrushUpdateFirmwareActivity", "onServiceConnected()");
            // Also set when bindService succeeds, so unbindFirmwareService releases the binding
            // even if this callback never arrives.
            serviceBound = true;
            UpdateFirmwareTcpService.LocalBinder binder = (UpdateFirmwareTcpService.LocalBinder) service;
            firmwareService = binder.getService();
            firmwareService.setHandler(messageHandler);
            //开始查询线程
            firmwareService.startQueryThread();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AntsLog.i("UserBrushUpdateFirmwareActivity", "onServiceDisconnected()");
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext://返回主界面
                goToMain();
                break;
            case R.id.btnRetry:
                // Reverses the failure state set by showUpdateError and restarts the query thread.
                // firmwareService must be set here; the retry button is made visible by
                // showUpdateError, which already uses the service.
                downloadFailed = false;
                uploadProgressBar.setProgress(0);
                progressText.setText("0%");
                transferText.setText(R.string.update_hint_transporting);
                updatingView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_brush_update_firmware_tips));
                updatingView.startAnimation();
                firmwareText.setText(R.string.update_hint_wait);
                retryButton.setVisibility(View.INVISIBLE);
                currentWifiText.setVisibility(View.INVISIBLE);
                //重新开始步骤
                firmwareService.startQueryThread();
                break;
        }
    }

    /**
     * 获取当前wifi名字
     *
     * @return wifi
     */
    private String getCurrentWifiSsid() {
        // Returns the SSID only when getWifiConnectState returns 1, otherwise null. A quoted SSID
        // such as "\"home\"" becomes "home"; a value of length 2 or less is returned unchanged.
        WifiAdmin admin = new WifiAdmin(UserBrushUpdateFirmwareActivity.this);
        int state = admin.getWifiConnectState(UserBrushUpdateFirmwareActivity.this);
        String ssid = null;
        if (1 == state) {
            ssid = admin.getSsid();
            if (ssid != null) {
                if (ssid.startsWith("\"") && ssid.length() > 2) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        }
        return ssid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_brush_update_firmware);
        setTitle(R.string.update_updateFirmware);
        hideBaseLine(true);
        setBackground(R.color.white);

        //初始化界面元素
        nextButton = findView(R.id.btnNext);
        retryButton = findView(R.id.btnRetry);
        progressText = findView(R.id.tvProgress);
        transferText = findView(R.id.tvTransfer);
        uploadProgressBar = findView(R.id.pbUpload);
        firmwareText = findView(R.id.tvFirmware);
        updatingView = findView(R.id.ivPic);
        currentWifiText = findView(R.id.tvCurWifi);
        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        bindFirmwareService();
    }


    private void goToMain() {
        Intent intent = new Intent(UserBrushUpdateFirmwareActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity in the task and removes the
        // activities above it, then this screen finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        UserBrushUpdateFirmwareActivity.this.finish();
    }

    private void bindFirmwareService() {
        Intent intentS = new Intent(this, UpdateFirmwareTcpService.class);
        AntsLog.i("UserBrushUpdateFirmwareActivity", "bindService()");
        // Storing the return value means a failed bind is never unbound, which unbindService would
        // reject with an exception.
        serviceBound = bindService(intentS, serviceConnection, BIND_AUTO_CREATE);
    }


    private void unbindFirmwareService() {
        AntsLog.i("UserBrushUpdateFirmwareActivity", "unBindService() start....");
        if (serviceBound) {
            AntsLog.i("UserBrushUpdateFirmwareActivity", "unBindService() flag");
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding happens before super.onDestroy, while the activity that owns the connection is
        // still alive.
        unbindFirmwareService();
        super.onDestroy();
    }
}
