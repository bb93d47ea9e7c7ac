/*
 * Shows the same network info screen as CameraNetworkInfoActivity, but hides the Wi-Fi name,
 * router connection and server connection rows after the parent has finished its setup.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;

public class GatewayNetworkInfoActivity extends CameraNetworkInfoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findView(R.id.llWifiName).setVisibility(View.GONE);
        findView(R.id.llRouterConnect).setVisibility(View.GONE);
        findView(R.id.llServerConnect).setVisibility(View.GONE);
    }
}
