/*
 * Hosts the settings screen for the camera named by the "uid" extra, finishing at once if
 * DeviceManager has no such device. A non-zero shareStatus loads the shared-device settings
 * fragment, and zero loads the owner's fragment; either one is placed into fragment_container with
 * replace.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.CameraSettingFragment;
import com.dorvania.yicamera.fragment.CameraSettingShareFragment;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.ui.SimpleBarFragment;

@Route(
   path = "/system/camera_setting"
)
public class CameraSettingActivity extends BaseActivity {
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.needTransparent = true;
      this.setContentView(R.layout.activity_camera_setting);
      String uid = this.getIntent().getStringExtra("uid");
      DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
      if (deviceInfo == null) {
         this.finish();
         return;
      }
      SimpleBarFragment deviceSettingFragment;
      // Any non-zero share status counts as shared.
      if (deviceInfo.shareStatus != 0) {
         deviceSettingFragment = CameraSettingShareFragment.newInstance(uid);
      } else {
         deviceSettingFragment = CameraSettingFragment.newInstance(uid);
      }
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_container, deviceSettingFragment);
      transaction.commit();
   }
}
