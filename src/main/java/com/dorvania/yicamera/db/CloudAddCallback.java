/*
 * Handles the version 0 push result in the mode 2 delete path of AlertManager.deleteAlerts. When
 * version 1 alerts are waiting, it pushes them next and leaves the outcome to
 * NestedResultCallback; otherwise it deletes the local rows on true and reports the result. The
 * fields hold the state that the second step needs.
 */
package com.dorvania.yicamera.db;

import android.os.Bundle;

import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;

import java.util.List;

class CloudAddCallback extends Callback2<Boolean> {
    final List miAlerts;
    final String uid;
    final List alertIds;
    final ResultCallback callback;

    CloudAddCallback(AlertManager owner, List miAlerts, String uid, List alertIds, ResultCallback callback) {
        this.miAlerts = miAlerts;
        this.uid = uid;
        this.alertIds = alertIds;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int rid, Boolean result) {
        if (miAlerts.size() > 0) {
            HttpClientFactory.getClient(true).pushAlerts(uid, miAlerts, new NestedResultCallback(this, result));
        } else {
            if (result) {
                AlertDbManager.getInstance().deleteAlertInfo(alertIds);
            }

            callback.onSuccess(result);
        }
    }

    @Override
    public void onFailure(int rid, Bundle bundle) {
        callback.onFailure();
    }
}
