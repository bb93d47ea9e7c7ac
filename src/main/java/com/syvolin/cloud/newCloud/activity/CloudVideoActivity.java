/*
 * Hosts CloudVideoFragment for one device. onCreate builds it from the uid, pin-code and seek-time
 * extras, the device's ip and an app parameter. Back presses and activity results are forwarded to
 * it.
 */
package com.syvolin.cloud.newCloud.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.di.AppParams;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.cloud.R;
import com.syvolin.cloud.constants.CloudConstants.CloudConfigManager;
import com.syvolin.cloud.newCloud.fragment.CloudVideoFragment;

@Route(path = "/cloud/video_player")
public class CloudVideoActivity extends BaseActivity {
    DeviceManager deviceManager;
    AppParams appParams;
    private CloudVideoFragment videoFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the fragment only once it exists.
        if (videoFragment != null)
            videoFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (videoFragment != null) {
            // In landscape or download mode the fragment handles back itself and the activity
            // stays open; otherwise back behaves normally.
            if (videoFragment.landscape || videoFragment.downloadMode) {
                videoFragment.handleBackPressed();
                return;
            }
        }
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate and before deviceManager and appParams are
        // dereferenced below without null checks.
        com.syvolin.cloud.newCloud.CloudManager.getCloudComponent().injectVideoActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cl_activity_cloud_video);
        String uid = getIntent().getStringExtra("uid");
        String deviceId = uid;
        boolean isNeedPinCode = getIntent().getBooleanExtra("is_need_pin_code", false);
        // The seek time defaults to 0 when the extra is absent.
        long seekTime = getIntent().getLongExtra("CLOUD_SEEK_TIME", 0);
        getIntent().getBooleanExtra("go_open_cloud", false);

        DeviceInfo2 deviceInfo2 = deviceManager.findDevice(deviceId);
        // An unknown device id yields an empty ip instead of null.
        String ip = deviceInfo2 != null ? deviceInfo2.getIp() : "";
        videoFragment = CloudVideoFragment.newInstance(deviceId, ip, isNeedPinCode, seekTime, false, appParams.getParam(CloudConfigManager.getAppKey()), null);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, videoFragment);
        transaction.commit();
    }
}
