// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), which no registry serves: it shows no ad and
// grants no reward; every ad load ends in onError.
package com.kwad.sdk.api;

import android.app.Activity;

public interface KsRewardVideoAd {
    boolean isAdEnable();

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity, KsVideoPlayConfig config);

    interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayEnd();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayStart();

        void onRewardVerify();

        void onVideoSkipToEnd(long playDuration);
    }
}
