// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: it shows no ad
// and grants no reward; every ad load ends in onError.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int VERTICAL = 1;

    public enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
