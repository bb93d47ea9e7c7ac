// Stand-in for the LanRen ad SDK (com.lrad), which no registry serves: it shows no ad and grants no
// reward; every ad load ends in onRewardError.
package com.lrad.adManager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lrad.adlistener.ILanRenRewardAdListener;

public class LanRenManager {
    /** No ad to serve. */
    public static final int NO_AD = 1001;
    private static final LanRenManager INSTANCE = new LanRenManager();

    public static LanRenManager getInstance() {
        return INSTANCE;
    }

    public void loadReward(Activity activity, String posId, final ILanRenRewardAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardError(NO_AD, "no ad");
            }
        });
    }
}
