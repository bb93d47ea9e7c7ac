// Stand-in for the Emar reward ad SDK (com.emar.reward), which no registry serves: it shows no ad
// and grants no reward.
package com.emar.reward.manager;

import android.content.Context;

public class EmarAdManager {
    private static final EmarAdManager INSTANCE = new EmarAdManager();

    private String appId;
    private boolean logSwitch;

    public static EmarAdManager getInstance() {
        return INSTANCE;
    }

    public EmarAdManager init(Context context, String appId) {
        this.appId = appId;
        return this;
    }

    public EmarAdManager isLogSwitch(boolean logSwitch) {
        this.logSwitch = logSwitch;
        return this;
    }
}
