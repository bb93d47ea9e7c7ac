/*
 * Toggles a camera's smart voice control over its command channel. onCreate looks up the device by
 * the "uid" extra, finishing if it is missing, then gets and connects the camera. It reads the
 * current state from getDeviceInfo, where v1_voice_ctrl is 1 for off and 2 for on. Tapping the row
 * or flipping the switch sends the new state through setVoiceControl with the same encoding.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

public class CameraSmartInteractionActivity extends SimpleBarRootActivity implements zjSwitch.OnSwitchChangedListener {
   private LabelLayout voiceControlLayout;
   private zjSwitch voiceSwitch;
   private TextView powerHintView;
   private TextView photoHintView;
   private String uid;
   /**
    * Obtained for this device in onCreate and connected there before any command is sent.
    */
   private AntsCamera camera;

   /**
    * Maps true to 2 and false to 1, matching the v1_voice_ctrl values read in onCreate. Both
    * callbacks only hide the loading indicator, so the switch is not changed back after an error.
    */
   private void setVoiceControl(boolean control) {
      int status = control ? 2 : 1;
      this.showLoading();
      this.camera.getCommandHelper().setSmartVoiceControl(status, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
         public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
            CameraSmartInteractionActivity.this.dismissLoading();
         }

         public void onError(int errorCode) {
            CameraSmartInteractionActivity.this.dismissLoading();
         }
      });
   }

   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.llSmartVoice:
            // Sends the inverted state first, then flips the switch to match.
            this.onSwitchChanged(this.voiceSwitch, !this.voiceSwitch.isChecked());
            this.voiceSwitch.setChecked(!this.voiceSwitch.isChecked());
         default:
      }
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setTitle(R.string.cameraSetting_voiceControl);
      this.setContentView(R.layout.activity_camera_smart_interaction);
      this.uid = this.getIntent().getStringExtra("uid");
      this.voiceControlLayout = this.findView(R.id.llSmartVoice);
      this.voiceSwitch = (zjSwitch)this.voiceControlLayout.getIndicatorView();
      this.voiceControlLayout.setOnClickListener(this);
      this.voiceSwitch.setOnSwitchChangedListener(this);
      this.powerHintView = this.findView(R.id.tvPower);
      this.photoHintView = this.findView(R.id.tvTakePhoto);
      // The hint strings are parsed as HTML, so markup in them is rendered rather than shown as
      // text.
      this.photoHintView.setText(Html.fromHtml(this.getString(R.string.cameraSetting_voiceCommand_hint01)));
      this.powerHintView.setText(Html.fromHtml(this.getString(R.string.cameraSetting_voiceCommand_hint02)));
      DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(this.uid);
      if (deviceInfo == null) {
         this.finish();
         return;
      }
      this.camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
      this.camera.connect();
      this.camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
         public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
            AntsLog.d("CameraSmartInteractionActivity", " obj: " + result.v1_voice_ctrl);
            // Values other than 1 or 2 leave the switch in its default state.
            if (result.v1_voice_ctrl == 1) {
               CameraSmartInteractionActivity.this.voiceSwitch.setChecked(false);
            } else if (result.v1_voice_ctrl == 2) {
               CameraSmartInteractionActivity.this.voiceSwitch.setChecked(true);
            }

         }

         // On error the switch keeps its default state.
         public void onError(int errorCode) {
         }
      });
   }

   public void onSwitchChanged(zjSwitch onSwitch, boolean checked) {
      if (onSwitch == this.voiceSwitch) {
         this.setVoiceControl(checked);
      }

   }
}
