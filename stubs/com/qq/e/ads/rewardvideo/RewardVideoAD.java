// Stand-in for the Tencent GDT ad SDK (com.qq.e), which no registry serves: it shows no ad and grants
// no reward; every ad load ends in onError.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
    /** No ad to serve. */
    public static final int NO_AD = 5004;

    private final RewardVideoADListener listener;
    private boolean shown;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new AdError(NO_AD, "no ad"));
            }
        });
    }

    public boolean hasShown() {
        return shown;
    }

    /** elapsedRealtime until which a loaded ad may be shown; 0: no ad loaded. */
    public long getExpireTimestamp() {
        return 0L;
    }

    /** There is no loaded ad to show. */
    public void showAD() {
    }
}
