/*
 * Sets the camera's lens-distortion correction percentage with a seek bar. The current ldc_mode
 * comes from cached device info or from a getDeviceInfo fetch. Each confirmed value is stored in
 * lastPercent and put on the bar. A value is sent only when the user lets go of the bar. Success
 * takes the value from the camera's reply, while a failure or a missing network puts the bar back
 * to lastPercent. On destroy, lastPercent is reported to statistics.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

/**
 * 本类为摄像头镜头畸变校正设置页面
 *
 */

public class CameraLdcPercentActivity extends SimpleBarRootActivity implements  SeekBar.OnSeekBarChangeListener {

    private DeviceInfo device;
    private AntsCamera camera;

    private SeekBar percentBar;

    /**
     * Last value the camera confirmed; used to roll the bar back and as the reported statistic.
     */
    private int lastPercent;

    private void applyLdcMode(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo){
        AntsLog.d("CameraVolumeSettingActivity","ldcModePercent: "+deviceInfo.ldc_mode);
        // Taken from the device reply, not from the bar, so the bar ends up on the value the
        // camera actually applied.
        lastPercent = deviceInfo.ldc_mode;
        percentBar.setProgress(lastPercent);
    }

    private boolean checkNetwork(){
        if(!getHelper().isNetworkConnected()){
            getHelper().showMessage(R.string.network_connectNetworkFailed);
            // Rolls the bar back before failing, so an offline drag does not stay on screen.
            percentBar.setProgress(lastPercent);
            return false;
        }
        return true;
    }

    private void initView() {
        LabelLayout labelLdcModePercent = findViewById(R.id.llLdcModePercent); //镜头畸变校正
        percentBar =findViewById(R.id.ldcModePercentSeekBar);
        percentBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // No click handling here; the seek bar is the only control.
        v.getId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_ldc_percent_setting);
        setTitle(R.string.camera_setting_ldc_mode_title);

        initView();

        String uid = getIntent().getStringExtra("uid");
        device = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (device == null) {
            finish();
            return;
        }
        camera = CameraManagerProxy.getCamera(device.toP2PDevice());
        camera.connect();
        // Cached info fills the bar at once; otherwise a fetch runs, and on error a toast shows
        // while the bar keeps its default.
        if (camera.getCameraInfo().deviceInfo != null){
            applyLdcMode(camera.getCameraInfo().deviceInfo);
        } else {
            showLoading();
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                    dismissLoading();
                    AntsLog.d("CameraVolumeSettingActivity","get device info return success.");
                    applyLdcMode(result);
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                    AntsLog.d("CameraVolumeSettingActivity","get device info return error:"+errorCode);
                    getHelper().showToast(R.string.network_failed_connectCamera);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reports only confirmed values. If the page closed early because there was no device,
        // lastPercent is still its default 0.
        StatisticHelper.reportH20DistortionSetting(this, lastPercent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Runs on release only, since onProgressChanged is empty, so a drag from 20 to 60 sends
        // one command with 60.
        if (!checkNetwork()) {
            return;
        }
        showLoading();
        camera.getCommandHelper().setLdcMode(seekBar.getProgress(),new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                AntsLog.d("CameraVolumeSettingActivity","setLdcMode onResult:"+result.mic_mode);
                dismissLoading();
                applyLdcMode(result);
            }

            @Override
            public void onError(int errorCode) {
                dismissLoading();
                // On failure the bar returns to the last confirmed value and a toast explains the
                // failure.
                percentBar.setProgress(lastPercent);
                getHelper().showToast(R.string.cameraSetting_basic_idcAdjust_hint_failed);
                AntsLog.d("CameraVolumeSettingActivity","setLdcMode onError:"+errorCode);
            }
        });
    }
}
