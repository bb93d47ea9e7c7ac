// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: it shows no ad
// and grants no reward; every ad load ends in onError.
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
