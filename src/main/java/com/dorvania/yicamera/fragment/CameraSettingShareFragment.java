/*
 * Shows the settings screen for a camera that another account shares with the user, with the
 * camera's nickname and a button to remove the share. Tapping remove opens a confirm dialog.
 * Confirming asks DeviceShareManager to revoke the share for the device's uid. On success, or on
 * either of two failure statuses, the device is dropped from the local DeviceManager, an Options
 * event is posted on the AppEventBus, and the user is sent back to MainActivity. The device is
 * looked up in onViewCreated, so that must run before the dialog can trigger a deletion.
 */
package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.AppEventBus;
import com.syvolin.base.model.Options;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarFragment;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.log.AntsLog;

public class CameraSettingShareFragment extends SimpleBarFragment implements View.OnClickListener {

    /**
     * Resolved from the uid in onViewCreated; read later by the confirm dialog and deleteCamera.
     */
    private DeviceInfo deviceInfo;

    /**
     * Stores the uid in the fragment's arguments under "uid".
     */
    public static CameraSettingShareFragment newInstance(String uid) {
        CameraSettingShareFragment fragment = new CameraSettingShareFragment();
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only the right button acts, starting the revoke for the current deviceInfo; the left-button
     * callback does nothing here.
     */
    private void showRemoveDialog() {
        getHelper().showConfirmDialog(R.string.share_hint_cancleSharedBy, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                deleteCamera(deviceInfo);
            }
        });
    }

    /**
     * The loading indicator is shown before the asynchronous revoke and cleared at the start of
     * its callback.
     */
    private void deleteCamera(final DeviceInfo deviceInfo) {
        showLoading();
        DeviceShareManager.getInstance().revokeDeviceShareByInvitee(deviceInfo.uid, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean success, int status, Boolean result) {
                // Dismissed before branching, so the indicator is cleared on every outcome,
                // success or failure.
                dismissLoading();
                if (success) {
                    DeviceManager.getDeviceManager().removeDeviceByUid(deviceInfo.uid);
                    // An empty Options event is posted after the local removal so other
                    // subscribers can react to the changed device list.
                    AppEventBus.getInstance().post(new Options());
                    // The callback can arrive after the fragment is detached; the local removal
                    // has already happened, only the navigation is skipped.
                    if (getActivity() == null) return;
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and
                    // finishes the activities above it, rather than stacking a new instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    AntsLog.E("delete failed " + status);
                    switch (status) {
                        // The share is already gone on the server, so remove it locally as well
                        case 41406:
                        case 20243:
                            DeviceManager.getDeviceManager().removeDeviceByUid(deviceInfo.uid);
                            AppEventBus.getInstance().post(new Options());
                            if (getActivity() == null) break;
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            getActivity().finish();
                            break;
                        // For any other status the device stays in the local list and only a
                        // failure toast is shown.
                        default:
                            getHelper().showToast(R.string.cameraSetting_delete_hint_failed);
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_camera_setting_share;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCameraRemove:
                showRemoveDialog();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleResId(R.string.system_settings);
        // The uid comes from the hosting activity's intent extra "uid"; deviceInfo must be found
        // here because nickName is read right after.
        String uid = getActivity().getIntent().getStringExtra("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        LabelLayout llCameraName = findView(R.id.llCameraName);
        TextView textName = (TextView) llCameraName.getDescriptionView();
        // Caps the description view's width at 10 ems for long nicknames.
        textName.setMaxEms(10);
        textName.setText(deviceInfo.nickName);
        ((Button) findView(R.id.btnCameraRemove)).setOnClickListener(this);
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
