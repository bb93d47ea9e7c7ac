/*
 * Hosts a SceneFragment for the camera named by the intent's uid. If that uid matches no known
 * device, the screen closes at once.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.SceneFragment;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class CameraSceneSettingActivity extends SimpleBarRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        needTransparent = true;
        setContentView(R.layout.activity_camera_scene_setting);
        setTitle("Detect time plan");

        String uid = getIntent().getStringExtra("uid");
        if(DeviceManager.getDeviceManager().getDeviceByUid(uid) == null) {
            finish();
            // Returning here skips building the fragment once finish has been called.
            return;
        }

        SceneFragment fragment = SceneFragment.newInstance(uid);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever is already in the container, so it holds at most this one
        // fragment.
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }
}
