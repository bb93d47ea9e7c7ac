/*
 * Finishes the two-push delete: the version 0 result held in pushed and this version 1 result are
 * combined with AND, local rows are deleted only when both are true, and the caller gets the
 * combined value.
 */
package com.dorvania.yicamera.db;

import android.os.Bundle;

import com.dorvania.yicamera.alert.api.Callback2;

class NestedResultCallback extends Callback2<Boolean> {
    final CloudAddCallback owner;
    final Boolean pushed;

    NestedResultCallback(CloudAddCallback owner, Boolean pushed) {
        this.owner = owner;
        this.pushed = pushed;
    }

    @Override
    public void onSuccess(int rid, Boolean result) {
        if (pushed && result) {
            AlertDbManager.getInstance().deleteAlertInfo(owner.alertIds);
        }

        owner.callback.onSuccess(pushed && result);
    }

    @Override
    public void onFailure(int rid, Bundle bundle) {
        owner.callback.onFailure();
    }
}
