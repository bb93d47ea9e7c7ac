/*
 * Tells the user how to reset the camera, with image, name and hint text picked by the shared
 * FirmwareCompat.productKey. Confirming the reset takes one of two paths by the INTENT_FROM extra.
 * Value 1 requests the camera permission and, once it is granted, opens the app-version QR scan
 * screen. Any other value posts a Config event, opens the wait-for-connection screen and finishes.
 * Both paths report the reset-success statistic at click time.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Config;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.base.util.permission.PermissionListener;

import java.util.List;

public class ResetCameraActivity extends CameraConnectionRootActivity implements View.OnClickListener {

    private String[] permissions = {Manifest.permission.CAMERA};

    @Override
    public void onNavigationIconClick(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_camera);
        setTitle(R.string.pairing_step_resetCamera);
        setBaseLineTitleBarColor(getResources().getColor(R.color.color_F8F7F6));
        ImageView ivResetCamera = findView(R.id.ivResetCamera);
        TextView tvCameraName = findView(R.id.tvCameraName);
        ImageView ivCameraNamePostfix = findView(R.id.ivCameraNamePostfix);
        // getConfigValue returns a resource id for a model key and an attribute name, so the
        // product key set elsewhere, such as by SwitchWifiActivity, decides which reset image and
        // camera name appear.
        ivResetCamera.setImageResource(DeviceInfo.getConfigValue(FirmwareCompat.productKey, "reset"));

        String nameStr = getString(DeviceInfo.getConfigValue(FirmwareCompat.productKey, "name"));
        tvCameraName.setText(nameStr);

        TextView tvResetHint = findView(R.id.tvResetHint);
        TextView tvResetHint_sub = findView(R.id.tvResetHint_sub);
        // There are three cases. r40ga hides only the sub-hint, d201 hides it and shows the
        // doorbell text, and every other key shows both hint lines with the voice text.
        if ("r40ga".equals(FirmwareCompat.productKey)) {
            tvResetHint_sub.setVisibility(View.GONE);
        } else if ("d201".equals(FirmwareCompat.productKey)) {
            tvResetHint_sub.setVisibility(View.GONE);
            tvResetHint.setText(R.string.pairing_step_resetdoorbell);
        } else {
            tvResetHint_sub.setVisibility(View.VISIBLE);
            tvResetHint.setText(R.string.pairing_step_resetVoice);
        }

        findViewById(R.id.btnResetSucess).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnResetSucess:
                Intent intent = new Intent();
                // opened from the app version flow: scan the QR code instead of waiting for the camera
                if (getIntent().getIntExtra("INTENT_FROM", 0) == 1) {
                    PermissionHelper.forActivity(this).requestPermissions(this, 106, permissionCallback, permissions);
                } else {
                    intent.setClass(this, WaitConnectionActivity.class);
                    // The Config event is posted before the next screen starts, so screens already
                    // subscribed to it, such as ProposalSolutionActivity left in the back stack,
                    // finish and leave the flow.
                    EventBus.getInstance().post(new Config());
                    startActivity(intent);
                    finish();
                }
                // This report runs before any permission result is known, so it is counted even if
                // the camera permission is later denied.
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageResetCamera_ResetSuccess);
                break;

        }
    }

    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionGranted(int requestCode) {
            Intent intent = new Intent();
            intent.setClass(ResetCameraActivity.this, AppVersionQRCodeScanActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {

        }
    };
}
