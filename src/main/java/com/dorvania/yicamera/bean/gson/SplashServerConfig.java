/*
 * Holds a splash ad channel and an optional distribution of two integer ratios.
 */
package com.dorvania.yicamera.bean.gson;

public class SplashServerConfig {
    public String adChannel;
    public Distribution distribution;

    public static class Distribution {
        public int tencent;
        public int mi;
    }

    /**
     * Returns -1 when distribution is null, so an absent block is told apart from a stored 0;
     * getMiRatio works the same way.
     */
    public int getTencentRatio() {
        return distribution == null ? -1 : distribution.tencent;
    }

    public int getMiRatio() {
        return distribution == null ? -1 : distribution.mi;
    }
}
