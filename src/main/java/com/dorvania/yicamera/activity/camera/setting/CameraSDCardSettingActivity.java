/*
 * Shows a camera's memory-card usage and status, and offers format and unmount actions. Total and
 * free sizes and unmount support arrive as intent extras, while the card status comes from
 * deviceInfo.signalLevel. refreshStorageView draws both and wires the two action rows. It is also
 * where umountLayout is looked up, so it must run before that field is used. Formatting needs a
 * confirmation dialog and on success returns to MainActivity, while unmounting finishes with
 * RESULT_OK. Both commands copy tfstat, total and free from the camera's reply into signalLevel,
 * totalSize and freeSize.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

public class CameraSDCardSettingActivity extends SimpleBarRootActivity implements View.OnClickListener {
    private DeviceInfo deviceInfo;
    private int totalSize;
    private int freeSize;
    private LabelLayout umountLayout;
    private boolean umountSupported;
    private AntsCamera camera;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_sdcard_setting);
        setTitle(R.string.storage_status);

        String uid = getIntent().getStringExtra("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (deviceInfo == null) {
            finish();
            return;
        }
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        // The sizes default to 0 when absent, and refreshStorageView then leaves the progress bar
        // and size text untouched.
        totalSize = getIntent().getIntExtra("sdTotalSize", 0);
        freeSize = getIntent().getIntExtra("sdFreeSize", 0);
        umountSupported = getIntent().getBooleanExtra("sdUmoutSupport", false);
        refreshStorageView();
        // The unmount row shows only on Htwo1 devices whose caller reported unmount support. Every
        // other case hides it.
        if (deviceInfo.isHtwo1()) {
            if (umountSupported) {
                umountLayout.setVisibility(View.VISIBLE);
            } else {
                umountLayout.setVisibility(View.GONE);
            }
        } else {
            umountLayout.setVisibility(View.GONE);
        }
        if (deviceInfo.isV1()) {
            // The volume hint is only ever made visible here, for V1 devices.
            findView(R.id.tvSDVolumeHint).setVisibility(View.VISIBLE);
        }
    }


    private void confirmFormatSdCard() {
        // Htwo1 devices get their own confirmation text.
        int hintResId = R.string.storage_winexperience_ensure_format_tfcard_info;
        if (deviceInfo.isHtwo1()) {
            hintResId = R.string.storage_winexperience_ensure_format_tfcard_info_v2;
        }
        getHelper().showConfirmDialog(hintResId, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                // The left button is the cancel path and is reported as a declined format.
                StatisticHelper.reportFormat(CameraSDCardSettingActivity.this, false);
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                showLoading();
                // On success the reply's status and sizes are stored and redrawn. Then the stack
                // is cleared back to MainActivity (CLEAR_TOP with SINGLE_TOP) and this screen
                // finishes. Htwo1 devices get a "please wait" toast instead of a success one.
                camera.getCommandHelper().formatTfCard(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                        dismissLoading();
                        deviceInfo.signalLevel = result.tfstat;
                        totalSize = result.total;
                        freeSize = result.free;
                        refreshStorageView();
                        Intent intent = new Intent(CameraSDCardSettingActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        CameraSDCardSettingActivity.this.finish();

                        if (deviceInfo.isHtwo1()) {
                            getHelper().showToast(R.string.format_in_process_please_wait);
                        } else {
                            getHelper().showToast(R.string.storage_format_success);
                        }
                    }

                    @Override
                    public void onError(int error) {
                        dismissLoading();
                    }
                });
                // The confirmed format is reported as soon as the command is sent, before the
                // camera answers.
                StatisticHelper.reportFormat(CameraSDCardSettingActivity.this, true);
            }
        });
    }

    private void unmountSdCard() {
        showLoading();
        // connect() is called on the camera before the unmount command is sent. An error only
        // dismisses the loading indicator and leaves the screen open.
        camera.connect();
        camera.getCommandHelper().setUmountSDcard(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                // The log shows the status before the reply overwrites it.
                AntsLog.d("CameraSDCardSettingActivity", "sdStatus=" + (deviceInfo.signalLevel));
                dismissLoading();
                deviceInfo.signalLevel = result.tfstat;
                totalSize = result.total;
                freeSize = result.free;
                // The result carries no extras. The caller gets only RESULT_OK, while this
                // activity's deviceInfo holds the new signalLevel.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(int error) {
                AntsLog.d("CameraSDCardSettingActivity", "onError");
                dismissLoading();
            }
        });

    }

    private void refreshStorageView() {
        ProgressBar barSDCardSize = findViewById(R.id.barSDcardSize);
        TextView tvSDcardSize = findViewById(R.id.tvSDCardSize);
        LabelLayout llFormat = findView(R.id.llFormatSDcard2);

        // umountLayout is looked up, enabled and given its click listener on every refresh, so
        // each redraw enables it again.
        umountLayout = findViewById(R.id.llUmountSDcard);
        umountLayout.setEnabled(true);
        umountLayout.setOnClickListener(this);


        // The bar's secondary progress shows the used amount, total minus free. The text divides
        // both sizes by 1024*1024, so a total of 2097152 is passed to the format string as 2.0.
        if (totalSize > 0) {
            barSDCardSize.setMax(totalSize);
            barSDCardSize.setSecondaryProgress(totalSize - freeSize);
            tvSDcardSize.setText(String.format(getString(R.string.storage_usingStatus), freeSize / (1024.0f * 1024), totalSize / (1024f * 1024)));
        }
        llFormat.setEnabled(true);
        llFormat.setOnClickListener(this);

        View llSDcardSize = findViewById(R.id.llSDCardSize);
        llSDcardSize.setVisibility(View.VISIBLE);
        // signalLevel is read as the card status: 0 good, 1 slow, 2 and 3 need a format, 4 full, 5
        // no card. Any other value leaves the subtitle as it was. Status 5 hides the size row and
        // its divider, disables formatting and greys its title.
        switch (deviceInfo.signalLevel) {
            case 0:
                llFormat.getSubtitleView().setText(R.string.storage_status_good);
                break;
            case 1:
                llFormat.getSubtitleView().setText(R.string.storage_hint_sdSlow);
                break;
            case 2:
            case 3:
                llFormat.getSubtitleView().setText(R.string.storage_formatRequest);
                break;
            case 4:
                llFormat.getSubtitleView().setText(R.string.storage_hint_noSpace);
                break;
            case 5:
                llSDcardSize.setVisibility(View.GONE);
                findViewById(R.id.lineFormat).setVisibility(View.GONE);
                llFormat.setEnabled(false);
                llFormat.getTitleView().setTextColor(getResources().getColor(R.color.label_subtitle_color));
                llFormat.getSubtitleView().setText(R.string.storage_status_noSD);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored.
        switch (v.getId()) {
            case R.id.llFormatSDcard2:
                confirmFormatSdCard();
                break;
            case R.id.llUmountSDcard:
                AntsLog.d("CameraSDCardSettingActivity", "llUmountSDcard");
                unmountSdCard();
                break;
        }
    }

}
