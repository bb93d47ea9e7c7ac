// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), which no registry serves: it shows no ad and
// grants no reward; every ad load ends in onError.
package com.kwad.sdk.api;

public class KsAdSDK {
    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }
}
