/*
 * Connects the agreement config lookup to the consent report. Once a config is available, it sends
 * the user's name, the current time in milliseconds, RegionManager.getServer(), the config's
 * agreement version, the fixed app version string, the device model and the consent type. The
 * report's outcome is passed to AgreementSubmitResultCallback, which reads this object's callback
 * back out. If the config cannot be obtained, the caller gets -1.
 */
package com.dorvania.yicamera.base;

import android.os.Build;

import com.dorvania.yicamera.api.CloudApi;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config.UserAgreementConfig;

class AgreementSubmitCallback implements AgreementManager.ConfigCallback {
    final int type;
    final Callback2 callback;

    AgreementSubmitCallback(final AgreementManager manager, int type, Callback2 callback
    ) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onSuccess(UserAgreementConfig userAgreementConfig) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        final CloudApi cloudApi = new CloudApi(userInfo.loadToken(), userInfo.getTokenSecret());
        String submitTime = "" + System.currentTimeMillis();
        String timezone = RegionManager.getServer();
        String phoneModel = Build.MODEL;
        cloudApi.reportAgreementEvent(userInfo.getUserName(), submitTime, timezone, userAgreementConfig.agreementVersion, "1.2.8_20240618", phoneModel, type, new AgreementSubmitResultCallback(this));
    }

    @Override
    public void onFailure() {
        // -1 marks that the config could not be loaded, which is different from an HTTP status or
        // a server code.
        callback.onFailure(-1, null);
    }
}
