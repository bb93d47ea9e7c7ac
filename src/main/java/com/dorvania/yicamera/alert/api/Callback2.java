package com.dorvania.yicamera.alert.api;

import android.os.Bundle;

import com.syvolin.base.LocalBroadcaster;
import com.syvolin.base.model.IndexHolder;
import com.syvolin.log.AntsLog;

/**
 * Result of a server call, tagged with the server type that answered.
 */
public abstract class Callback2<T> {
    abstract public void onSuccess(int serverType, T result);

    abstract public void onFailure(int serverType, Bundle bundle);

    /**
     * Default handling for an expired token: log it, then post IndexHolder(1) through
     * LocalBroadcaster. Subclasses may override this to react differently.
     */
    public void onTokenExpired() {
        AntsLog.D("CheckTokenPassword [MI] server token is expire.");
        LocalBroadcaster.getInstance().post(new IndexHolder(1));
    }
}
