/*
 * Shows network details of the camera named by the "uid" intent extra. The details are read once
 * from the DeviceInfo held by DeviceManager and written into the description text of each labelled
 * row; nothing is refreshed after onCreate.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;

public class CameraNetworkInfoActivity extends SimpleBarRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_network_info);
        setTitle(R.string.cameraSetting_network_info);

        String uid = getIntent().getStringExtra("uid");
        // A uid that matches no known device closes the screen.
        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (deviceInfo == null) {
            finish();
            return;
        }
        // Each row is a LabelLayout whose description view holds the value.
        TextView wifiNameTextView = (TextView) ((LabelLayout) findView(R.id.llWifiName)).getDescriptionView();
        TextView signalStrengthTextView = (TextView) ((LabelLayout) findView(R.id.llWifiStrength)).getDescriptionView();
        TextView routerConnectTextView = (TextView) ((LabelLayout) findView(R.id.llRouterConnect)).getDescriptionView();
        TextView serverConnectTextView = (TextView) ((LabelLayout) findView(R.id.llServerConnect)).getDescriptionView();
        TextView currentModelTextView = (TextView) ((LabelLayout) findView(R.id.llCurrentModel)).getDescriptionView();
        TextView ipAddressTextView = (TextView) ((LabelLayout) findView(R.id.llIP)).getDescriptionView();
        TextView macAddressTextView = (TextView) ((LabelLayout) findView(R.id.llMAC)).getDescriptionView();

        wifiNameTextView.setText(deviceInfo.qrCode);
        ipAddressTextView.setText(deviceInfo.ipAddress);
        macAddressTextView.setText(deviceInfo.macAddress);
        // A pirSensitivity of -1 puts the none text in both connection rows. Otherwise those rows
        // show pirSensitivity and motionSensitivity as percentages.
        if (deviceInfo.pirSensitivity == -1) {
            routerConnectTextView.setText(R.string.system_none2);
            serverConnectTextView.setText(R.string.system_none2);
        } else {
            routerConnectTextView.setText(deviceInfo.pirSensitivity + "%");
            serverConnectTextView.setText(deviceInfo.motionSensitivity + "%");
        }
        // For W10 and W102 devices these two rows are hidden after being filled.
        if (deviceInfo.isW10() || deviceInfo.isW102()) {
            findView(R.id.llRouterConnect).setVisibility(View.GONE);
            findView(R.id.llServerConnect).setVisibility(View.GONE);
        }
        String batteryLevel;
        // For these models the signal row shows the stored batteryLevel string as is; all other
        // models derive a percentage from signalStrength.
        if (deviceInfo.isH19() || deviceInfo.isH20() || deviceInfo.isY19() || deviceInfo.isD201() || deviceInfo.isW12ga()) {
            batteryLevel = deviceInfo.batteryLevel;
        } else {
            int rssi = deviceInfo.signalStrength;
            //0-100转换为-85dbm-(-10dbm)
            int level;
            // Clamps at both ends, then maps linearly over the 75 dB span: -50 gives (85 - 50) *
            // 100 / 75 = 46 after integer truncation.
            if (rssi >= -10){
                level = 100;
            }else if (rssi <= -85){
                level = 0;
            }else {
                level = (Math.abs(-85) + rssi) * 100 / 75;
            }
            batteryLevel = String.valueOf(level);
        }
        signalStrengthTextView.setText(batteryLevel + "%");
    }
}
