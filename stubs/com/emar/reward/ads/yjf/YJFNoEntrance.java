// Stand-in for the Emar reward ad SDK (com.emar.reward), which no registry serves: it shows no ad
// and grants no reward.
// The offer-wall entrance loads nothing: there is no ad to show.
package com.emar.reward.ads.yjf;

import android.content.Context;

import com.emar.reward.ads.ADListener;
import com.emar.reward.listener.OnLoginListener;

public class YJFNoEntrance {
    private final int entranceId;
    private boolean showStatusBar;
    private OnLoginListener loginListener;

    public YJFNoEntrance(Context context, int entranceId) {
        this.entranceId = entranceId;
    }

    public void setShowStatusBar(boolean show) {
        this.showStatusBar = show;
    }

    public void setOnLoginListener(OnLoginListener listener) {
        this.loginListener = listener;
    }

    public void load(ADListener listener) {
    }
}
