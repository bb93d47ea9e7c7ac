/*
 * Guides the user through restarting a camera whose Wi-Fi pairing failed, for the device named by
 * the uid extra. onCreate looks the device up, gets its camera from the proxy and copies its model
 * into the shared FirmwareCompat.productKey. That key then chooses the r30gb texts or the default
 * ones. The switch button opens the Wi-Fi setup screen in switch mode, and the underlined link
 * opens a regional help page. Leaving through back or the navigation icon asks for confirmation
 * before sending the camera a switch-Wi-Fi command and closing.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.camera.sdk.AntsCamera;

public class SwitchWifiActivity extends SimpleBarRootActivity {
    private AntsCamera camera;
    private String deviceId;
    private TextView promptView;

    /**
     * Writes a static field shared with the other pairing screens, so ResetCameraActivity and
     * WaitConnectionActivity read this device's model afterwards.
     */
    private void setCurrentModel(DeviceInfo deviceInfo) {
        FirmwareCompat.productKey = deviceInfo.deviceModel;
    }

    @Override
    public void onNavigationIconClick(View view) {
        getHelper().showConfirmDialog(R.string.pairing_step_changeWiFi01, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                // The camera is connected before the command is sent with 1 and a null second
                // argument, and the screen then finishes without waiting on anything.
                camera.connect();
                camera.getCommandHelper().switchWifi(1, null);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back reuses the navigation handler, so both exits show the same confirmation dialog; the
        // null view is never read there.
        onNavigationIconClick(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swicth_wifi);
        setTitle(R.string.system_restart);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));
        promptView = findViewById(R.id.tvPrompt);

        //获取ID
        String uid = getIntent().getStringExtra("uid");
        // The uid must match a stored device, since the result is used right away with no null
        // check.
        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        // deviceId holds the model field, not the uid, and it is forwarded to ConfigWifiActivity
        // as the show_did extra.
        deviceId = deviceInfo.model;
        setCurrentModel(deviceInfo);

        TextView tvNotFlashYellowLight = findView(R.id.tvNotFlashYellowLight);
        tvNotFlashYellowLight.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNotFlashYellowLight.setOnClickListener(this);

        if (FirmwareCompat.productKey.equals("r30gb")) {
            promptView.setText(Html.fromHtml(getString(R.string.pairing_failed_restart_R30GB)));
            tvNotFlashYellowLight.setText(R.string.pairing_failed_lightNoBlink03_R30GB);
            TextView buttonSwitchWifi = findView(R.id.btnSwitchWifi);
            buttonSwitchWifi.setText(R.string.system_tag_light_R30GB);
        } else {
            promptView.setText(Html.fromHtml(getString(R.string.pairing_failed_restart)));
        }
        findView(R.id.btnSwitchWifi).setOnClickListener(this);

        final ImageView animView = findView(R.id.imgAnim);
        // Starting the frame animation is posted to the view's queue so it runs after the view is
        // attached, when its AnimationDrawable can be driven.
        animView.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable background = (AnimationDrawable) animView.getDrawable();
                if (!background.isRunning()) {
                    background.run();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnSwitchWifi) {
            Intent intent = new Intent(this, ConfigWifiActivity.class);
            intent.putExtra("switchWifi", true);
            intent.putExtra("show_did", deviceId);
            startActivity(intent);
        } else if (v.getId() == R.id.tvNotFlashYellowLight) {
            boolean isChinaRegion = RegionManager.isChina();
            if (isChinaRegion) {
                WebViewActivity.launch(this, "", "http://www.camera-vendor.example/home_faq/result/wifiyltwinkle?lang=cn");
            } else {
                WebViewActivity.launch(this, "", "http://faq.us.camera-vendor.example/result/wifiyltwinkle?lang=en");
            }
        }
    }
}
