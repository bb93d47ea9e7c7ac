/*
 * Shows the screen reached after a camera is bound, which offers either the free cloud trial or a
 * cloud purchase, plus a button to start using the camera. onCreate reads the device uid from the
 * launching intent and adjusts layout and artwork by region and product key. Each onResume queries
 * the free cloud status, which sets the cloud button's label and, when activation is due, the
 * cloudInfo field that onClick reads. Both buttons close this screen after acting.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.setting.BabyCamBindedSuccessActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.feature.DeviceFeatureManager;
import com.dorvania.yicamera.util.ScreenUtils;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.syvolin.babycam.BabyInfo;
import com.syvolin.base.EventBus;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.model.Config;
import com.syvolin.base.model.Options;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo;
import com.syvolin.cloud.newCloud.download.CloudManager;

public class CameraBindSuccessActivity extends SimpleBarRootActivity implements View.OnClickListener {
    /**
     * Assigned only when a query says activation is due. While it is null, the cloud button takes
     * the purchase path.
     */
    private FreeCloudInfo cloudInfo;
    private String deviceUid;

    private Button buyCloudButton;

    /**
     * The subscription is bound to this activity's scope provider, so it is disposed along with
     * the activity's lifecycle scope.
     */
    private void refreshCloudInfo() {
        showLoading();
        ((ObservableSubscribeProxy)CloudManager.getInstance().queryFreeCloudInfo(deviceUid).as(AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(new BaseObserver<FreeCloudInfo>() {
                    @Override
                    public void onNext(FreeCloudInfo freeCloudInfo) {
                        dismissLoading();
                        boolean b = freeCloudInfo.shouldActive();

                        // The label follows the latest answer, but cloudInfo is only ever assigned
                        // here and is never cleared.
                        if (b) {
                            cloudInfo = freeCloudInfo;
                            buyCloudButton.setText(R.string.cloud_activate_go);
                        }
                        if (!b)
                            buyCloudButton.setText(R.string.cloud_purchase);
                    }
                });

    }

    private void openCloudPurchase() {
        Intent intent = new Intent();
        intent.putExtra("uid", deviceUid);
        CloudManager.getInstance().openDefaultPurchase();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(RESULT_OK == resultCode) {
            startActivity(new Intent(this, BabyCamBindedSuccessActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBuyCloud:
                // On the activation path the trial is set up on the nickname page. That page gets
                // the device's nickname, or the default camera name string when the device is
                // unknown or has no nickname.
                if (cloudInfo != null && cloudInfo.shouldActive()) {
                    StatisticHelper.reportClickEvent(this, StatisticHelper.ClickEvent.MY_CLOUD_ACTIVATE_24_HFREE_CLICK);
                    DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
                    String deveceName = getString(R.string.system_YiCamera);
                    if(deviceInfo != null && !TextUtils.isEmpty(deviceInfo.nickName)){
                        deveceName = deviceInfo.nickName;
                    }
                    CloudManager.getInstance().openNickNamePage(deviceUid, deveceName);
                } else {
                    openCloudPurchase();
                    StatisticHelper.reportClickEvent(this, StatisticHelper.ClickEvent.BIND_BUY_CLOUD);
                }
                // Both branches end this screen once the next page has been opened.
                finish();
                break;
            case R.id.btnStartUse:
                StatisticHelper.reportClickEvent(this, StatisticHelper.ClickEvent.BIND_START_USE);
                StatisticHelper.FacebookRegistration.reportFacebookRegistration(this);
                // Config and Options events are posted on the shared bus before any navigation
                // happens.
                EventBus.getInstance().post(new Config());
                EventBus.getInstance().post(new Options());

                // Only products whose feature entry reports baby camera support as 1 go on to the
                // baby camera page. It is started with request code 1111 and an unset baby id, and
                // finish() follows in every case.
                if (DeviceFeatureManager.getInstance().getFeature(FirmwareCompat.productKey).getBabyCamSupport() == 1) {
                    Intent intent = new Intent(this, BabyCamBindedSuccessActivity.class);
                    intent.putExtra("uid", deviceUid);
                    intent.putExtra("baby_id", BabyInfo.getBABYID_NOTSET());
                    startActivityForResult(intent,1111);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_bind_success);

        buyCloudButton = findView(R.id.btnBuyCloud);
        buyCloudButton.setOnClickListener(this);
        findView(R.id.btnStartUse).setOnClickListener(this);

        // This may be null if the launcher omitted the extra; the cloud query and the device
        // lookup use it as is.
        deviceUid = getIntent().getStringExtra("uid");
        hideBaseLine(true);

        StatisticHelper.reportClickEvent(this, StatisticHelper.ClickEvent.PAGE_BIND_CLOUD);

        RelativeLayout contentRl = findView(R.id.cloud_content_rl);
        // Screen height divided by density gives the height in dp. A 1920 px screen at density 3.0
        // is 640 dp, so 40 is added to the bottom margin, while a 560 dp screen adds nothing.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentRl.getLayoutParams();
        // Extra bottom margin for screens taller than 600
        params.bottomMargin += (int) (ScreenUtils.screenHeight / ScreenUtils.density > 600.0F ? ScreenUtils.screenHeight / ScreenUtils.density - 600.0F : 0.0F);
        contentRl.setLayoutParams(params);
        ImageView cloudIntroduce = findView(R.id.cloudServiceIntroduce);
        if (!RegionManager.isChina()) {
            cloudIntroduce.setImageResource(R.drawable.ic_cloud_kami);
            ((TextView) findView(R.id.cloudServiceFeature)).setText(R.string.cloud_function);
        }
        // This runs after the region check, so an h30 outside China gets both the feature text and
        // the subtitle change, with the same image.
        if (FirmwareCompat.productKey.equals("h30")) {
            cloudIntroduce.setImageResource(R.drawable.ic_cloud_kami);
            ((TextView) findView(R.id.cloudIntroduceSubTitle)).setText(R.string.cloud_introduction_alwaysProtect);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the button label reflects the current status each time the
        // screen is shown.
        refreshCloudInfo();
    }
}
