// Stand-in for the Tencent GDT ad SDK (com.qq.e), which no registry serves: it shows no ad and grants
// no reward; every ad load ends in onError.
// The callbacks have empty defaults.
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

public interface RewardVideoADListener {
    default void onADLoad() {
    }

    default void onError(AdError error) {
    }
}
