/*
 * Settings screen for a camera that was shared to this user: it shows the camera's name and offers
 * removal of the share. On creation the device is looked up by the "uid" extra, and the screen
 * closes if the device is missing. When the "is_need_pin_code" extra is set, verifyPinCode runs
 * first. Removal goes through a confirmation dialog, then deleteDevice.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Options;
import com.syvolin.base.ui.OnDialogClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.log.AntsLog;

@Route(path = "/system/camera_share_setting")
public class CameraSharedSettingActivity extends SimpleBarRootActivity {
   /**
    * Set in onCreate; the other methods assume it is non-null, since a missing device finishes the
    * activity first.
    */
   private DeviceInfo deviceInfo;

   /**
    * Runs on the UI thread. Firmware version 1 opens the PIN check screen with request code 1001.
    * Any other version opens no screen: it resets the per-uid preference keys "freeze_try_times"
    * and "freeze_time_start" to their defaults of 1 and -1 if either differs from them.
    */
   private void verifyPinCode() {
      this.doInUI(new Runnable() {
         public void run() {
            if (CameraSharedSettingActivity.this.deviceInfo.firmwareVersion == 1) {
               Intent intent = new Intent(CameraSharedSettingActivity.this, CameraPincodeSettingActivity.class);
               intent.putExtra("uid", CameraSharedSettingActivity.this.deviceInfo.uid);
               intent.putExtra("pincodeType", "checkPincode");
               CameraSharedSettingActivity.this.startActivityForResult(intent, 1001);
            } else {
               AntsLog.d("CameraSharedSettingActivity", "checkPinCode uid=" + CameraSharedSettingActivity.this.deviceInfo.uid);
               int tryTimes = PreferenceManager.getInstance().getInt("freeze_try_times" + CameraSharedSettingActivity.this.deviceInfo.uid, 1);
               long freezeTime = PreferenceManager.getInstance().getLong("freeze_time_start" + CameraSharedSettingActivity.this.deviceInfo.uid, -1L);
               // A start time of 0 or more, or more than one try, means a freeze record exists,
               // and it is cleared.
               if (freezeTime >= 0L || tryTimes > 1) {
                  PreferenceManager.getInstance().putLong("freeze_time_start" + CameraSharedSettingActivity.this.deviceInfo.uid, -1L);
                  PreferenceManager.getInstance().putInt("freeze_try_times" + CameraSharedSettingActivity.this.deviceInfo.uid, 1);
               }
            }

         }
      });
   }

   /**
    * Revokes the share, then removes the device locally, posts an Options event and returns to
    * MainActivity with FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP. Codes 41406 and 20243
    * are handled the same as success. Any other failure keeps the device and shows an error.
    */
   private void deleteDevice(final DeviceInfo info) {
      this.showLoading();
      DeviceShareManager.getInstance().revokeDeviceShareByInvitee(info.uid, new DeviceShareManager.ResultCallback<Boolean>() {
         public void onResult(boolean success, int code, Boolean result) {
            CameraSharedSettingActivity.this.dismissLoading();
            if (success) {
               DeviceManager.getDeviceManager().removeDeviceByUid(info.uid);
               EventBus.getInstance().post(new Options());
               Intent intent = new Intent(CameraSharedSettingActivity.this, MainActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
               CameraSharedSettingActivity.this.startActivity(intent);
               CameraSharedSettingActivity.this.finish();
            } else {
               AntsLog.E("delete failed " + code);
               if (code != 41406 && code != 20243) {
                  CameraSharedSettingActivity.this.getHelper().showErrorMessage(R.string.cameraSetting_delete_hint_failed);
               } else {
                  DeviceManager.getDeviceManager().removeDeviceByUid(info.uid);
                  EventBus.getInstance().post(new Options());
                  Intent intent = new Intent(CameraSharedSettingActivity.this.getBaseContext(), MainActivity.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                  CameraSharedSettingActivity.this.startActivity(intent);
                  CameraSharedSettingActivity.this.finish();
               }
            }

         }
      });
   }

   /**
    * Only the right button starts removal; the left button has no action of its own.
    */
   private void confirmRemove() {
      this.getHelper().showConfirmDialog(R.string.share_hint_cancleSharedBy, new OnDialogClickListener() {
         public void onDialogRightBtnClick(SimpleDialog dialog) {
            CameraSharedSettingActivity.this.deleteDevice(CameraSharedSettingActivity.this.deviceInfo);
         }

         public void onDialogLeftBtnClick(SimpleDialog dialog) {
         }
      });
   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // -1 is Activity.RESULT_OK; any other result from the PIN check closes this screen, so the
      // settings are only left open after a passed check.
      if (requestCode == 1001 && resultCode != -1) {
         this.finish();
      }

   }

   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.btnCameraRemove:
            this.confirmRemove();
         default:
      }
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_camera_shared_setting);
      this.setTitle(R.string.system_settings);
      String uid = this.getIntent().getStringExtra("uid");
      this.deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
      if (this.deviceInfo == null) {
         this.finish();
      } else {
         // The PIN check runs before the views are set up, but the check screen's result arrives
         // later through onActivityResult.
         if (this.getIntent().getBooleanExtra("is_need_pin_code", false)) {
            this.verifyPinCode();
         }

         LabelLayout cameraNameLayout = this.findView(R.id.llCameraName);
         TextView cameraNameText = cameraNameLayout.getDescriptionView();
         // The name view is limited to 10 ems wide.
         cameraNameText.setMaxEms(10);
         cameraNameText.setText(this.deviceInfo.nickName);
         ((Button)this.findView(R.id.btnCameraRemove)).setOnClickListener(this);
      }

   }

   protected void onDestroy() {
      super.onDestroy();
   }

   protected void onPause() {
      super.onPause();
   }

   protected void onResume() {
      super.onResume();
   }
}
