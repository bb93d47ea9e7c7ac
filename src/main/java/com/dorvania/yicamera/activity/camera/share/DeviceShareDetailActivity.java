/*
 * Shows one accepted share, handed over in the intent, and lets the owner edit the remark, toggle
 * three permission flags or revoke the share. onCreate runs initView to bind views and listeners,
 * then showShareDetail to fill them, so that order must hold. showShareDetail decodes accessRight
 * into the permissions field. Each switch change then updates one flag of that object and sends
 * the whole re-encoded value to the server. A successful revoke closes the screen.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.deviceshare.BitFlags;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareDetail;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.ImageLoader;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.log.AntsLog;

public class DeviceShareDetailActivity extends SimpleBarRootActivity implements zjSwitch.OnSwitchChangedListener {
    private static final String TAG = "DeviceShareDetailActivity";
    private zjSwitch permissionVideoSwitch;
    private zjSwitch permissionControlSwitch;
    private zjSwitch permissionMessageSwitch;
    private TextView lastAccessTimeView;
    private TextView accessCountView;
    private TextView userIdView;
    private EditText nicknameEdit;
    private ImageView avatarView;
    private DeviceShareDetail shareDetail;
    private String deviceUid;
    private ImageButton remarkButton;
    /**
     * Toggled by the remark button: false means the nickname field is read-only, true means it is
     * being edited.
     */
    private boolean isEditingRemark;
    /**
     * Created in showShareDetail and changed flag by flag in onSwitchChanged, so each request
     * carries all three current flags.
     */
    private BitFlags permissions;

    /**
     * An empty remark shows a toast and sends no request. remarkUid is the shared user's id.
     */
    private void modifyRemark(String remarkUid, String remark) {
        if (TextUtils.isEmpty(remark)) {
            getHelper().showToast(R.string.share_userRemark);
            return;
        }
        showLoading();
        DeviceShareManager.getInstance().alterDeviceShareFriendNickname(remarkUid, remark, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean success, int errCode, Boolean result) {

                dismissLoading();
                if (success) {
                    AntsLog.d(TAG, " modify friend remark successfully");
                    getHelper().showToast(R.string.share_hint_changeRemarkSuccess);
                } else {
                    AntsLog.d(TAG, " modify friend remark failed");
                    getHelper().showToast(R.string.share_hint_changeRemarkFailed);
                }
            }

        });
    }

    /**
     * The parameter receives the encoded permission value as a decimal string from
     * onSwitchChanged. It is sent together with the device uid and the shared user's id.
     */
    private void modifyAccessRight(String uid) {
        showLoading();
        DeviceShareManager.getInstance().alterDeviceSharePermission(deviceUid, shareDetail.userId, uid, new DeviceShareManager.ResultCallback<Boolean>() {


            @Override
            public void onResult(boolean success, int errCode, Boolean result) {
                dismissLoading();
                if (success) {

                    AntsLog.d(TAG, " modify access right successfully");
                    getHelper().showToast(R.string.share_hint_permissionSuccess);
                } else {
                    AntsLog.d(TAG, " modify access right failed");
                    getHelper().showToast(R.string.share_hint_changePermissionFailed);
                }
            }
        });
    }

    private void showShareDetail() {
        deviceUid = getIntent().getStringExtra("uid");
        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
        // For a device without SD card support, the video permission row gets a different
        // subtitle.
        if (!deviceInfo.isSdcardSupported()) {
            LabelLayout llPermissionVideo = findView(R.id.llPermissionVideo);
            llPermissionVideo.getSubtitleView().setText(R.string.share_device_share_permission_video_subtitle_y10);
        }
        shareDetail = getIntent().getParcelableExtra("DEVICE_SHARE_INVITATION_INFO");
        // With zero visits, the "none" text is shown in place of a last-view time.
        if (shareDetail.accessCount > 0) {
            lastAccessTimeView.setText(String.format(getString(R.string.share_lastViewTime), DateTimeUtil.formatFullDateTime(shareDetail.lastAccessTime * 1000L)));
        } else {
            lastAccessTimeView.setText(String.format(getString(R.string.share_lastViewTime), getString(R.string.system_none)));
        }
        accessCountView.setText(String.format(getString(R.string.share_visits), "" + shareDetail.accessCount));
        userIdView.setText(shareDetail.userId);

        if (!TextUtils.isEmpty(shareDetail.nickName)) {
            // Only the first 15 characters are shown. A 20-character nickname, for example,
            // displays its first 15.
            if (shareDetail.nickName.length() > 15) {
                nicknameEdit.setText(shareDetail.nickName.substring(0, 15));
            } else {
                nicknameEdit.setText(shareDetail.nickName);
            }
            // Puts the cursor at the end. The trimmed length can never exceed the text length, so
            // the index stays in range.
            nicknameEdit.setSelection(nicknameEdit.getText().toString().trim().length());
        }
        if (!TextUtils.isEmpty(shareDetail.image)) {
            ImageLoader.displayCenterCrop(this, shareDetail.image, avatarView, R.drawable.ic_user_def);
        }
        // An empty accessRight counts as 0, the same rule as the list screen. Otherwise it must be
        // a decimal integer string, or parseInt throws.
        if (!TextUtils.isEmpty(shareDetail.accessRight)) {
            permissions = BitFlags.decode(Integer.parseInt(shareDetail.accessRight));
        } else {
            permissions = BitFlags.decode(0);
        }
        // Each switch reflects one decoded flag: flagOne for video, flagTwo for control, flagThree
        // for messages.
        permissionVideoSwitch.setChecked(permissions.flagOne == 1 ? true : false);
        permissionControlSwitch.setChecked(permissions.flagTwo == 1 ? true : false);
        permissionMessageSwitch.setChecked(permissions.flagThree == 1 ? true : false);
    }

    private void cancelShare() {
        // Offline, only a message is shown and no dialog opens.
        if (!getHelper().isNetworkAvailable()) {
            getHelper().showMessage(R.string.network_connectNetworkFailed);
            return;
        }
        getHelper().showConfirmDialog(R.string.share_hint_cancelSharing, R.string.cancel, R.string.ok, true,
                new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                        showLoading();
                        // On success the screen closes, and the list screen reloads in its
                        // onResume.
                        DeviceShareManager.getInstance().revokeDeviceShare(deviceUid, shareDetail.userId, new DeviceShareManager.ResultCallback<Boolean>() {
                            @Override
                            public void onResult(boolean success, int errCode, Boolean result) {
                                dismissLoading();
                                if (success) {
                                    AntsLog.d(TAG, " cancel share successfully");
                                    getHelper().showToast(R.string.share_hint_cancelSuccess);
                                    finish();
                                } else {
                                    AntsLog.d(TAG, " cancel share failed");
                                    getHelper().showToast(getString(R.string.share_hint_failedCancel));
                                }
                            }
                        });
                    }
                });
        // Reported as soon as the dialog is shown, whether or not the user confirms.
        StatisticHelper.reportShareClick(getApplication(), StatisticHelper.ShareClickEvent.CANCLE_SHARE);
    }

    private void initView() {

        LabelLayout llPermissionVideo = findView(R.id.llPermissionVideo);
        LabelLayout llPermissionControl = findView(R.id.llPermissionControl);
        LabelLayout llPermissionMessage = findView(R.id.llPermissionReceiveMessage);
        permissionVideoSwitch = (zjSwitch) llPermissionVideo.getIndicatorView();
        permissionControlSwitch = (zjSwitch) llPermissionControl.getIndicatorView();
        permissionMessageSwitch = (zjSwitch) llPermissionMessage.getIndicatorView();
        permissionVideoSwitch.setOnSwitchChangedListener(this);
        permissionControlSwitch.setOnSwitchChangedListener(this);
        permissionMessageSwitch.setOnSwitchChangedListener(this);
        Button btnDeviceShareCancel = findView(R.id.btnDeviceShareCancel);
        btnDeviceShareCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelShare();
            }
        });


        lastAccessTimeView = findView(R.id.tvLastAccessTime);
        accessCountView = findView(R.id.tvAccessCount);
        userIdView = findView(R.id.tvUserId);
        nicknameEdit = findView(R.id.etNickname);

        avatarView = findView(R.id.ivAvatar);
        remarkButton = findView(R.id.ibDeviceShareRemark);
        // Fetched once and captured by the click listener to show and hide the keyboard.
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        remarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second tap saves: it locks the field, hides the keyboard and sends the
                // trimmed text. The first tap unlocks the field and opens the keyboard.
                if (isEditingRemark) {
                    remarkButton.setImageResource(R.drawable.ic_device_edit);
                    nicknameEdit.setEnabled(false);
                    imm.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
                    String remark = nicknameEdit.getText().toString().trim();
                    modifyRemark(shareDetail.userId, remark);
                    isEditingRemark = false;
                } else {
                    remarkButton.setImageResource(R.drawable.ic_device_edit_save);
                    nicknameEdit.setEnabled(true);
                    nicknameEdit.requestFocus();
                    imm.showSoftInput(nicknameEdit, 0);
                    isEditingRemark = true;
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.share_sharedDevice);
        setContentView(R.layout.activity_device_share_detail);
        // initView must run first, because showShareDetail writes to the views it binds.
        initView();
        showShareDetail();
    }

    @Override
    public void onSwitchChanged(zjSwitch view, boolean isOn) {
        if (view == permissionVideoSwitch) {
            permissions.flagOne = isOn ? 1 : 0;
        } else if (view == permissionControlSwitch) {
            permissions.flagTwo = isOn ? 1 : 0;
        } else if (view == permissionMessageSwitch) {
            permissions.flagThree = isOn ? 1 : 0;
        }
        modifyAccessRight("" + BitFlags.encode(permissions));
        // Sets the switch to the new state right away; the server request above completes
        // asynchronously.
        view.setChecked(isOn);
    }
}
