/*
 * Lets the user set a camera's speaker volume and switch its beep mode, sends each change to the
 * device and shows the values the device reports back. onCreate finds the device from the intent's
 * uid, gets and connects its camera, and fills the controls from cached device info or, when there
 * is none, from a fresh request. updateUi is the one place that copies speakerVolume and beepMode
 * from a response into the fields and controls. Those fields hold the last confirmed values, and
 * the error and no-network paths use them to roll the controls back. Volume goes out only when the
 * user releases the seek bar.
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
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

public class CameraVolumeSettingActivity extends SimpleBarRootActivity implements zjSwitch.OnSwitchChangedListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "CameraVolumeSettingActivity";
    private SeekBar volumeSeekBar;
    private LabelLayout beepModeLayout;
    private zjSwitch beepModeSwitch;
    private DeviceInfo device;
    private AntsCamera camera;
    /**
     * 1 shows the switch as on. These defaults stay in place until a device response arrives.
     */
    private int beepMode = 1;
    private int speakerVolume = 100;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.llBeepMode) {
            // A tap on the row counts as a toggle, so it passes the opposite of the current state.
            // The switch itself changes later, when updateUi or the rollback sets it.
            onSwitchChanged(beepModeSwitch, !beepModeSwitch.isChecked());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_volume_setting);
        setTitle(R.string.cameraSetting_speaker);
        // initView runs before any device lookup so the controls exist before updateUi or
        // checkNetwork touch them.
        initView();
        String uid = getIntent().getStringExtra("uid");
        device = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        // A missing or unknown uid closes the screen before any camera is used.
        if (device == null) {
            finish();
            return;
        }
        camera = CameraManagerProxy.getCamera(device.toP2PDevice());
        camera.connect();
        // Cached device info avoids a round trip. Otherwise the controls are filled when the
        // request answers.
        if (camera.getCameraInfo().deviceInfo != null) {
            updateUi(camera.getCameraInfo().deviceInfo);
        } else {
            showLoading();
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp smsgAVIoctrlDeviceInfoResp) {
                    dismissLoading();
                    AntsLog.d(TAG, "get device info return success.");
                    updateUi(smsgAVIoctrlDeviceInfoResp);
                }

                @Override
                public void onError(int error) {
                    dismissLoading();
                    AntsLog.d(TAG, "get device info return error:" + error);
                    // On failure updateUi is not called, so the controls keep their layout state
                    // and the fields keep their defaults.
                    getHelper().showErrorToast(R.string.network_failed_connectCamera);
                }
            });

        }
    }

    /**
     * 更新UI
     */
    private void updateUi(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp infoResp) {
        AntsLog.d(TAG, "speakerVolume: " + infoResp.v2_speaker_volume + " beepMode: " + infoResp.v2_beep_mode);

        speakerVolume = infoResp.v2_speaker_volume;
        beepMode = infoResp.v2_beep_mode;

        volumeSeekBar.setProgress(speakerVolume);
        // Any beep mode other than 1 shows the switch as off.
        beepModeSwitch.setChecked(beepMode == 1);
    }

    private void initView() {
        LabelLayout speaker = findViewById(R.id.llSpeakerVolume);
        beepModeLayout = findViewById(R.id.llBeepMode);
        beepModeLayout.setOnClickListener(this);

        beepModeSwitch = (zjSwitch) beepModeLayout.getIndicatorView();
        beepModeSwitch.setOnSwitchChangedListener(this);

        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        volumeSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onSwitchChanged(zjSwitch view, boolean isOn) {
        // On no network, checkNetwork also resets both controls to the last confirmed values.
        if (!checkNetwork())
            return;

        if (view == beepModeSwitch) {
            AntsLog.d(TAG, "BeepMode status:" + isOn);
            showLoading();
            camera.getCommandHelper().setBeepMode(isOn ? 1 : 0, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp smsgAVIoctrlDeviceInfoResp) {
                    AntsLog.d(TAG, "setBeepMode onResult:" + smsgAVIoctrlDeviceInfoResp.v2_beep_mode);
                    dismissLoading();
                    updateUi(smsgAVIoctrlDeviceInfoResp);
                }

                @Override
                public void onError(int error) {
                    dismissLoading();
                    // Rolls the switch back to the last confirmed beep mode, because the request
                    // did not take effect.
                    beepModeSwitch.setChecked(beepMode == 1);
                    getHelper().showErrorToast(R.string.cameraSetting_H11_hint_voicePromptFailed);
                    AntsLog.d(TAG, "setBeepMode onError:" + error);
                }
            });
            // The statistic is reported when the request is sent, before the reply arrives and
            // whatever its outcome.
            StatisticHelper.reportCameraBeepMode(this, isOn ? 1 : 0);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!checkNetwork())
            return;
        showLoading();
        // Sends the released position. For example, dragging to 40 sends 40, and the reply's
        // v2_speaker_volume then sets the bar through updateUi.
        camera.getCommandHelper().setSpeakerVolume(seekBar.getProgress(), new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp smsgAVIoctrlDeviceInfoResp) {
                AntsLog.d(TAG, "setSpeakerVolume onResult:" + smsgAVIoctrlDeviceInfoResp.v2_speaker_volume);
                dismissLoading();
                updateUi(smsgAVIoctrlDeviceInfoResp);
            }

            @Override
            public void onError(int error) {
                dismissLoading();
                // Puts the bar back at the last confirmed volume.
                volumeSeekBar.setProgress(speakerVolume);
                getHelper().showErrorToast(R.string.cameraSetting_basic_speaker_adjustVolumeFailed);
                AntsLog.d(TAG, "setSpeakerVolume onError:" + error);
            }
        });
    }

    /**
     * Returns false after showing a toast and restoring both controls, so callers only need to
     * return.
     */
    private boolean checkNetwork() {
        if (!getHelper().isNetworkAvailable()) {
            getHelper().showToast(R.string.network_connectNetworkFailed);
            beepModeSwitch.setChecked(beepMode == 1);
            volumeSeekBar.setProgress(speakerVolume);
            return false;
        }
        return true;
    }
}
