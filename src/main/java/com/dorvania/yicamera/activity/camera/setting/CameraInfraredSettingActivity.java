/*
 * Lets the user choose one of three camera night-vision modes. onCreate finds the device by uid
 * and closes if there is none. It then gets the camera through CameraManagerProxy, connects, and
 * marks the current mode from cached device info or from a fresh getDeviceInfo call. Tapping a row
 * sends setDayNight, and only a successful reply moves the check mark and records the mode in
 * infraredId. Leaving by the back key or the navigation icon returns that mode to the caller when
 * it differs from the one passed in.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

/**
 * 本类为摄像头红外设置界面
 *
 */

public class CameraInfraredSettingActivity extends SimpleBarRootActivity implements View.OnClickListener {

    private ImageView autoCheck;
    private ImageView openCheck;
    private ImageView closeCheck;

    private RelativeLayout autoLayout;
    private RelativeLayout openLayout;
    private RelativeLayout closeLayout;

    private String uid;
    private DeviceInfo device;

    private AntsCamera camera;
    /**
     * -1 until a setDayNight call succeeds; after that, the last mode the camera confirmed.
     */
    private int infraredId = -1;

    /**
     * The check marks and infraredId change only in onResult; on error the loading dialog closes
     * and the old selection stays.
     */
    private void setDayNightMode(final int mode){
        showLoading();
        camera.getCommandHelper().setDayNight(mode, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                dismissLoading();
                updateModeSelection(mode);
                infraredId=mode;
            }

            @Override
            public void onError(int errorCode) {
                dismissLoading();
            }
        });
    }

    private void applyDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo){
        if(deviceInfo == null){
            return;
        }
        AntsLog.d("CameraInfraredSettingActivity","day_night_mode="+deviceInfo.day_night_mode);
        // The camera's reported day_night_mode picks which row is checked.
        updateModeSelection(deviceInfo.day_night_mode);
    }

    // 1: 自动切换, 2: 关闭红外, 3: 开启红外
    private void updateModeSelection(int mode){
        // Each known mode selects exactly one indicator; a value outside 1–3 leaves all three as
        // they were.
        switch (mode){
            case 1:
                autoCheck.setSelected(true);
                openCheck.setSelected(false);
                closeCheck.setSelected(false);
                break;
            case 2:
                autoCheck.setSelected(false);
                openCheck.setSelected(false);
                closeCheck.setSelected(true);
                break;
            case 3:
                autoCheck.setSelected(false);
                openCheck.setSelected(true);
                closeCheck.setSelected(false);
                break;
        }
    }

    private void initView() {
        autoLayout = findViewById(R.id.rlAutoSwithInfrared);
        openLayout = findViewById(R.id.rlOpenInfrared);
        closeLayout = findViewById(R.id.rlCloseInfrared);

        autoCheck = findViewById(R.id.ivAutoSwith);
        openCheck = findViewById(R.id.ivOpenInfrared);
        closeCheck = findViewById(R.id.ivCloseInfrared);

        autoLayout.setOnClickListener(this);
        openLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the navigation-icon handler, so both exits apply the same result
        // logic.
        onNavigationIconClick(null);
    }

    @Override
    public void onClick(View v) {
        // The auto row sends 1, the open row sends 3 and the close row sends 2.
        switch (v.getId()) {
            case R.id.rlAutoSwithInfrared:
                setDayNightMode(1);
                break;
            case R.id.rlOpenInfrared:
                setDayNightMode(3);
                break;
            case R.id.rlCloseInfrared:
                setDayNightMode(2);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this page is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_infrared_setting);
        setTitle(R.string.cameraSetting_nightVersionSet);
        uid = getIntent().getStringExtra("uid");
        device=DeviceManager.getDeviceManager().getDeviceByUid(uid);
        // An unknown uid closes the page before any camera work starts.
        if (device == null) {
            finish();
            return;
        }
        camera = CameraManagerProxy.getCamera(device.toP2PDevice());
        camera.connect();
        initView();
        // Cached device info is used directly; otherwise loading id 1 covers the fetch, and on
        // error no row is checked.
        if (camera.getCameraInfo().deviceInfo != null){
            applyDeviceInfo(camera.getCameraInfo().deviceInfo);
        } else {
            showLoading(1);
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                    dismissLoading(1);
                    AntsLog.d("CameraInfraredSettingActivity","get device info return success.");
                    applyDeviceInfo(result);
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading(1);
                    AntsLog.d("CameraInfraredSettingActivity","get device info return error:"+errorCode);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onNavigationIconClick(View view) {
        // A result is set only when infraredId differs from the InfraredID the caller passed. With
        // no successful change infraredId is still -1, and no result is set.
        if(infraredId == -1 || getIntent().getIntExtra("InfraredID", -1) == infraredId) {
            finish();
        } else {
            Intent intent = new Intent();
            // Example: the caller passed 1 and the user switched to 3, so the result carries
            // InfraredID 3.
            intent.putExtra("InfraredID", infraredId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
