/*
 * Shows a device-share invitation with the inviter's name and accept and deny buttons, and sends
 * the user's answer to DeviceShareManager. The share way read from the intent chooses the path.
 * Invitations sent to the account are accepted or declined on the server, and their stored state
 * is updated by message id. Scanned QR tokens can only be accepted on the server; deny just
 * returns to the main screen. Server error codes become a message dialog plus a statistics event
 * and leave the user on this screen, while success posts an Options event and opens MainActivity.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.db.InvitationDbManager;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Options;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.log.AntsLog;

public class DeviceShareResultActivity extends SimpleBarRootActivity {
    private String deviceToken;
    private String ownerName;
    private String messageId;
    /**
     * True only when the share way is exactly DEVICE_SHARE_WAY_ACCOUNT. A missing or different
     * value, such as the one the QR scanner sends, selects the QR path.
     */
    private boolean isAccountWay;

    /**
     * Handles both answers on the account path. On success it shows a toast and stores state 2
     * (accepted) or 4 (declined) against messageId. It then opens the camera tab after accepting
     * or the my tab after declining. A failed accept maps the error code to a message and a
     * statistics event, while a failed decline only shows a toast; either failure keeps this
     * screen open.
     */
    private void respondToInvitation(final boolean accept) {
        showLoading();
        DeviceShareManager.getInstance().acceptDeviceShareInvitation(deviceToken, accept, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean success, int code, Boolean result) {
                dismissLoading();
                if (success) {
                    if (accept) {
                        getHelper().showToast(R.string.share_acceptInvitation);
                        InvitationDbManager.getInstance().updateState(DeviceShareResultActivity.this.messageId, 2);
                        EventBus.getInstance().post(new Options());
                    } else {
                        getHelper().showToast(R.string.share_declineInvitation);
                        InvitationDbManager.getInstance().updateState(DeviceShareResultActivity.this.messageId, 4);
                    }
                    goToMain(accept);
                    AntsLog.d("DeviceShareResultActivity", " acceptDeviceShareAccount success");
                } else {
                    if (accept) {
                        String msg = "";
                        switch (code) {
                            // Example: code 41401 means the invitation timed out on this path and
                            // shows share_hint_inviteTimeout, while acceptByQrCode maps the same
                            // code to an expired-QR message. Unknown codes get the generic failure
                            // text and report no statistics event.
                            case 41409:
                                msg = getString(R.string.share_hint_existed);
                                StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.SHARED_TO_SELF);
                                break;
                            case 41401:
                                msg = getString(R.string.share_hint_inviteTimeout);
                                StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.TOKEN_EXPIRED);
                                break;
                            case 41404:
                                msg = getString(R.string.share_hint_QRtimeout);
                                StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.QRCODE_INVALID);
                                break;
                            case 41402:
                                msg = getString(R.string.share_hint_MaxNumber);
                                StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.EXCEED_MAX_COUNT);
                                break;
                            case 41403:
                                msg = getString(R.string.share_hint_cameraAdded);
                                StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.DEVICE_EXISTED);
                                break;
                            default:
                                msg = getString(R.string.share_hint_failedAccept);
                                break;
                        }
                        if (!TextUtils.isEmpty(msg)) {
                            showMessage(msg);
                        }
                    } else {
                        getHelper().showToast(R.string.share_hint_failedDeny);
                    }
                    AntsLog.d("DeviceShareResultActivity", " acceptDeviceShareAccount failed");
                }
            }
        });
    }

    /**
     * Accept on the QR path. Success shows a toast, opens the camera tab and reports the SUCCESS
     * event through the same statistics call used for failures. Unlike the account path, any
     * unlisted error code is treated as an invalid QR code, both in the message and in the
     * reported event.
     */
    private void acceptByQrCode() {
        showLoading();
        DeviceShareManager.getInstance().acceptDeviceShareInvitationQRCode(deviceToken, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean success, int code, Boolean result) {
                dismissLoading();
                if (success) {
                    showAddSuccessAndGoHome();
                    StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.SUCCESS);
                } else {
                    String msg = "";
                    switch (code) {
                        case 41409:
                            msg = getString(R.string.share_hint_existed);
                            StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.SHARED_TO_SELF);
                            break;
                        case 41402:
                            msg = getString(R.string.share_hint_MaxNumber);
                            StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.EXCEED_MAX_COUNT);
                            break;
                        case 41403:
                            msg = getString(R.string.share_hint_cameraAdded);
                            StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.DEVICE_EXISTED);
                            break;
                        case 41401:
                            msg = getString(R.string.share_devshare_accept_qrcode_expired);
                            StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.TOKEN_EXPIRED);
                            break;
                        default:
                            msg = getString(R.string.share_hint_QRtimeout);
                            StatisticHelper.reportShareFailure(getApplication(), StatisticHelper.ShareDeviceEvent.QRCODE_INVALID);
                            break;
                    }
                    showMessage(msg);
                }
            }
        });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and closes what sits above
     * it. The main_fragment extra asks it for the camera tab, or for the my tab when goToCamera is
     * false. RESULT_OK is set for a caller that started this screen for a result.
     */
    private void goToMain(boolean goToCamera) {
        EventBus.getInstance().post(new Options());
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (goToCamera) {
            intent.putExtra("main_fragment", R.id.rbCameraTab);
        } else {
            intent.putExtra("main_fragment", R.id.rbMyTab);
        }
        setResult(RESULT_OK);
        startActivity(intent);
        finish();
    }

    /**
     * messageId is only read by respondToInvitation, which runs only when isAccountWay is set, so
     * the QR path can leave it null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        deviceToken = intent.getStringExtra("DEVICE_SHARE_TOKEN");
        ownerName = intent.getStringExtra("DEVICE_SHARE_OWNER_NAME");
        messageId = intent.getStringExtra("DEVICE_SHARE_MESSAGE_ID");
        String shareWay = intent.getStringExtra("DEVICE_SHARE_WAY");
        isAccountWay = "DEVICE_SHARE_WAY_ACCOUNT".equals(shareWay);
    }

    /**
     * Neither dialog button does anything, so after an error the user stays here and can retry or
     * go back.
     */
    private void showMessage(String msg) {
        getHelper().showSingleButtonDialog(msg, R.string.ok, new OnDialogButtonClickListener() {

            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {

            }
        });
    }

    /**
     * Same navigation as goToMain(true), but it adds a success toast and sets no result.
     */
    private void showAddSuccessAndGoHome() {
        getHelper().showToastText(getString(R.string.system_addSuccess));
        EventBus.getInstance().post(new Options());
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("main_fragment", R.id.rbCameraTab);
        startActivity(intent);
        finish();
    }

    /**
     * The activity itself is the click listener for both buttons, and onClick tells them apart by
     * view id.
     */
    private void initView() {
        ((TextView) findView(R.id.tvInviterName)).setText(ownerName);
        ((TextView) findView(R.id.tvCameraDescription)).setText(R.string.share_hint_inviting);
        ((Button) findViewById(R.id.btnInvitationAccept)).setOnClickListener(this);
        ((Button) findView(R.id.btnInvitationDeny)).setOnClickListener(this);
    }

    /**
     * Accept uses the server call that matches the share way. Deny on the QR path makes no server
     * call and only returns to the camera tab.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnInvitationAccept:
                if (isAccountWay) {
                    respondToInvitation(true);
                } else {
                    acceptByQrCode();
                }
                break;
            case R.id.btnInvitationDeny:
                if (isAccountWay) {
                    respondToInvitation(false);
                } else {
                    goToMain(true);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_device_share_result);
        setTitle(getString(R.string.share_shareInvitation));
        // Has to run before initView, which displays ownerName.
        readIntentExtras();
        initView();
    }
}
