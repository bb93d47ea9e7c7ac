/*
 * Turns the camera's gesture-recognition feature on or off and can open a tutorial video. The
 * switch starts from cached device info, where v2_extend_gesture_mode 2 means on and missing info
 * means off. A change is sent with setSmartIaMode, using 2 for on and 1 for off, and a failed
 * command flips the switch back. The video link comes from the app config and is chosen by region.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;

public class CameraIntelligentGestureActivity extends SimpleBarRootActivity implements zjSwitch.OnSwitchChangedListener{
    private zjSwitch smartSwitch;

    private AntsCamera camera;



    private void openGestureVideo(){
        AppConfig appConfig = ConfigStore.getConfigJson();
        // Does nothing when the config or its gestureVideo entry is missing, or when the entry is
        // not marked valid.
        if(appConfig == null ||  appConfig.gestureVideo == null
                || ! appConfig.gestureVideo.valid){
            return;
        }

        // China region uses the zh-CN URL; every other region uses the English one.
        String videoUrl = RegionManager.isChina() ? appConfig.gestureVideo.gestureVideoZhCnUrl : appConfig.gestureVideo.gestureVideoEnUrl;
        if(TextUtils.isEmpty(videoUrl)){
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(videoUrl);
        // Opens the URL as video/mp4 so that an installed video player can handle it.
        intent.setDataAndType(uri,"video/mp4");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.gestureVideoPlay:
                openGestureVideo();
                break;
            case R.id.smartGesture:
                // Tapping the row sends the inverted state first, then flips the switch; the
                // statistic that follows records the new state.
                onSwitchChanged(smartSwitch,!smartSwitch.isChecked());
                smartSwitch.setChecked(! smartSwitch.isChecked());
                StatisticHelper.reportOnOffEvent(this, "GestureSettingResult", smartSwitch.isChecked());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_intelligent_gesture);
        setTitle(getString(R.string.cameraSetting_H11_recognition_gesture));
        LabelLayout switchLayout = findView(R.id.smartGesture);
        switchLayout.setOnClickListener(this);
        // The switch is the row's indicator view, so both the row and the switch reach
        // onSwitchChanged.
        smartSwitch = (zjSwitch) switchLayout.getIndicatorView();
        smartSwitch.setOnSwitchChangedListener(this);
        findView(R.id.gestureVideoPlay).setOnClickListener(this);

        String uid = getIntent().getStringExtra("uid");

        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (deviceInfo == null) {
            finish();
            return;
        }
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connectWithUpdateNonce();
        // No cached device info, or any mode other than 2, shows the switch as off.
        boolean switchValue = camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.v2_extend_gesture_mode == 2;
        smartSwitch.setChecked(switchValue);

    }



    @Override
    public void onSwitchChanged(zjSwitch zjSwitch, final boolean valueTo) {
        // Reacts only to the gesture switch. Both callbacks close the loading dialog; an error
        // puts the switch back to its previous state.
        if(zjSwitch == smartSwitch){
            showLoading();
            // valueTo true sends 2 and false sends 1, the same encoding that onCreate reads.
            camera.getCommandHelper().setSmartIaMode(valueTo ? 2 : 1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                    dismissLoading();
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                    smartSwitch.setChecked(!valueTo);
                }
            });

        }
    }
}
