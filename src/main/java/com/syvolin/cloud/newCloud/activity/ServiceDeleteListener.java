/*
 * Handles the buttons of the delete dialog that the fragment opens on a long click of a service no
 * longer in service. The left button takes no action here. The right button shows the fragment's
 * loading view and calls getBusinessOrder with the service's business order code. Success hides
 * the loading view and calls reloadData to fetch services and devices again; failure hides it and
 * shows a request-failed toast.
 */
package com.syvolin.cloud.newCloud.activity;

import com.uber.autodispose.AutoDispose;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.bean.ServiceInfo;
import com.syvolin.cloud.newCloud.download.CloudManager;

class ServiceDeleteListener implements OnDialogButtonClickListener {

    final CloudManageFragment fragment;
    final ServiceInfo serviceInfo;

    ServiceDeleteListener(CloudManageFragment fragment, ServiceInfo serviceInfo) {
        this.fragment = fragment;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public void onDialogLeftBtnClick(SimpleDialog dialog) {

    }

    @Override
    public void onDialogRightBtnClick(SimpleDialog dialog) {
        fragment.showLoading();
        CloudManager.getInstance().getBusinessOrder(serviceInfo.getBusinessOrderCode())
                .as(AutoDispose.autoDisposable(fragment.getScopeProvider()))
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onNext(String orders) {
                        fragment.dismissLoading();
                        fragment.reloadData();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        fragment.dismissLoading();
                        fragment.getHelper().showToast(R.string.network_failed_request);
                    }
                });
    }
}
