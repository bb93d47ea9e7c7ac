/*
 * Shows a camera's battery level and lets the user turn its power-saving mode on or off. onCreate
 * finds the device from the "uid" extra and sets the switch from cached device info, or asks the
 * camera for that info when none is cached. It also requests the realtime state to choose a
 * battery icon, and onResume redraws the icon from cached info. Toggling sends the new mode to the
 * camera behind a loading indicator and reports the choice once the camera confirms it. A purchase
 * link appears only when the server returns a non-empty support URL.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.db.DeviceManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;

public class CameraPowerManageActivity extends SimpleBarRootActivity implements zjSwitch.OnSwitchChangedListener {
    private AntsCamera camera;
    private DeviceInfo deviceInfo;

    private ImageView batteryIcon;
    private LabelLayout batteryUseLayout;
    private LabelLayout batterySaveLayout;
    private TextView buyText;
    private zjSwitch powerSaveSwitch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_power_manage);
        setTitle(R.string.cameraSetting_powerManagement);
        buyText = findView(R.id.tv_power_buy);
        batteryUseLayout = findView(R.id.llBatteryUse);
        batterySaveLayout = findView(R.id.llBatterySave);
        // The battery icon stays hidden until the realtime-state request answers, so no
        // placeholder level shows first.
        batteryIcon = (ImageView) batteryUseLayout.getIndicatorView();
        batteryIcon.setVisibility(View.GONE);
        powerSaveSwitch = (zjSwitch) batterySaveLayout.getIndicatorView();
        powerSaveSwitch.setOnSwitchChangedListener(this);
        batterySaveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row flips the switch and forwards the new state to
                // onSwitchChanged, so the row and the switch send the same command.
                powerSaveSwitch.setChecked(!powerSaveSwitch.isChecked());
                onSwitchChanged(powerSaveSwitch, powerSaveSwitch.isChecked());
            }
        });
        String uid = getIntent().getStringExtra("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        // A uid that DeviceManager no longer knows closes the screen.
        if (deviceInfo == null) {
            finish();
            return;
        }
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        // Cached device info gives powersaving_mode at once. Otherwise the device info is fetched
        // and the switch is set when it arrives, and an error leaves the switch where it was.
        if (camera.getCameraInfo().deviceInfo != null)
            powerSaveSwitch.setChecked(camera.getCameraInfo().deviceInfo.powersaving_mode == 1);
        else {
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                    powerSaveSwitch.setChecked(result.powersaving_mode == 1);
                }

                @Override
                public void onError(int error) {

                }
            });
        }
        // The battery percent comes from a realtime-state query. On error the icon shows the empty
        // level through batteryLevelIcon(0) instead of staying hidden.
        camera.getCommandHelper().getRealtimeState(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp result) {
                batteryIcon.setImageResource(batteryLevelIcon(result.battery_precent));
                batteryIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int error) {
                batteryIcon.setImageResource(batteryLevelIcon(0));
                batteryIcon.setVisibility(View.VISIBLE);
            }
        });

        String url = ServerUrls.getSupportUrl();
        // The purchase text is shown only when a support URL exists. The click handler reads the
        // URL again rather than reusing url.
        if (!TextUtils.isEmpty(url)) {
            buyText.setVisibility(View.VISIBLE);
            buyText.setText(Html.fromHtml(getString(R.string.cameraSetting_w102_batteryPower_buy)));
            buyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.launch(CameraPowerManageActivity.this, "", ServerUrls.getSupportUrl());
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device info may not be loaded yet; onCreate requests it in that case
        if (camera.getCameraInfo().deviceInfo != null) {
            // Only the image changes here. Visibility is left to the realtime-state callback from
            // onCreate, so the icon can still be hidden at this point.
            ImageView imageView = (ImageView) batteryUseLayout.getIndicatorView();
            imageView.setImageResource(batteryLevelIcon(camera.getCameraInfo().deviceInfo.battery_precent));
        }
    }

    @Override
    public void onSwitchChanged(final zjSwitch switchView, final boolean onChecked) {
        showLoading();
        camera.getCommandHelper().setPowerSavingMode(onChecked ? 1 : 0,
                new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                        dismissLoading();
                        // The statistic is sent only after the camera confirms, labelled "on" or
                        // "off" from the requested state.
                        StatisticHelper.reportResultEventText(getApplicationContext(), YiEvent.Kami_camera_setting_powerSave.getLabel(), onChecked ? "on" : "off");
                    }

                    @Override
                    public void onError(int error) {
                        dismissLoading();
                    }
                }
        );
    }


    /**
     * Maps a percentage to one of five icons by quarter. For example, 80 gives
     * setting_battery_100, 60 gives setting_battery_75 and 25 gives setting_battery_25. Zero,
     * negative values and anything above 100 all get setting_battery_0.
     */
    private int batteryLevelIcon(int batteryLevel) {
        int resId = R.drawable.setting_battery_0;
        if (batteryLevel > 100) {
            resId = R.drawable.setting_battery_0;
        } else if (batteryLevel > 75) {
            resId = R.drawable.setting_battery_100;
        } else if (batteryLevel > 50) {
            resId = R.drawable.setting_battery_75;
        } else if (batteryLevel > 25) {
            resId = R.drawable.setting_battery_50;
        } else if (batteryLevel > 0) {
            resId = R.drawable.setting_battery_25;
        } else {
            resId = R.drawable.setting_battery_0;
        }
        return resId;
    }
}
