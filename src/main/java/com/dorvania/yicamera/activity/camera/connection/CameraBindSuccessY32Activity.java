/*
 * Shows the bind success screen for one product line, where a selectable line offers the free
 * cloud trial before the user continues. onCreate looks up the device by the uid extra and, only
 * if it is found, queries the trial status, which shows and preselects the offer or hides it.
 * Continue activates the trial when it is selected and allowed, and otherwise finishes at once.
 * Both routes end in finishBinding, except a failed activation, which leaves the screen open with
 * a message.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.syvolin.base.EventBus;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.model.Config;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo;
import com.syvolin.cloud.newCloud.download.CloudManager;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class CameraBindSuccessY32Activity extends SimpleBarRootActivity {
    private TextView freeTrialView;
    private DeviceInfo deviceInfo;

    /**
     * Results are observed on the main thread because both callbacks change the UI.
     */
    private void activateFreeCloud(DeviceInfo deviceInfo) {
        StatisticHelper.reportActivateCloudEntry(this, StatisticHelper.ActivateCloudEntry.BIND_SUCCESS);
        showLoading();

        ((ObservableSubscribeProxy)CloudManager.getInstance().activateDeviceCloud(deviceInfo.uid)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        dismissLoading();
                        finishBinding();
                    }

                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        dismissLoading();
                        getHelper().showMessage(getString(R.string.cloud_hint_activeFailed));
                    }
                });
    }

    private void loadFreeCloudStatus() {
        showLoading();
        ((ObservableSubscribeProxy)CloudManager.getInstance().queryFreeCloudInfo(deviceInfo.uid).as(AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(new BaseObserver<FreeCloudInfo>() {
                    @Override
                    public void onNext(FreeCloudInfo freeCloudInfo) {
                        dismissLoading();
                        // When the offer is hidden, the view keeps its unselected state, so
                        // Continue just finishes.
                        if (freeCloudInfo.shouldActive()) {
                            freeTrialView.setVisibility(View.VISIBLE);
                            freeTrialView.setSelected(true);
                        } else {
                            freeTrialView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void finishBinding() {
        EventBus.getInstance().post(new Config());
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvActivateFreeTrial:
                // The view's selected state is the checkbox value that Continue reads.
                freeTrialView.setSelected(!freeTrialView.isSelected());
                break;
            case R.id.btnContinue:
                // Activation needs a known device, push not enabled, and the offer selected; any
                // other case finishes binding directly.
                if (deviceInfo != null && !deviceInfo.isPushEnabled && freeTrialView.isSelected()) {
                    activateFreeCloud(deviceInfo);
                } else {
                    finishBinding();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_bind_success_y32);
        hideBaseLine(true);

        String deviceUid = getIntent().getStringExtra("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
        // With no matching device the query is skipped, and the offer keeps its layout visibility.
        if (deviceInfo != null) {
            loadFreeCloudStatus();
        }

        freeTrialView = findView(R.id.tvActivateFreeTrial);
        freeTrialView.setOnClickListener(this);

        findView(R.id.btnContinue).setOnClickListener(this);
    }
}
