// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: it shows no ad
// and grants no reward; every ad load ends in onError.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
