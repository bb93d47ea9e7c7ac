/*
 * Appends a region tag to a URL: nothing in China, otherwise USA, EU or TWN, so foo becomes fooEU
 * in Europe.
 */
package com.dorvania.yicamera.config2;

import com.dorvania.yicamera.config.RegionManager;

public final class RegionUrlSuffix {

    public static String withRegionSuffix(String url) {

        if (RegionManager.isChina()) {
            return url;
        } else if (RegionManager.isUsa()) {
            return url + "USA";
        } else if (RegionManager.isEurope()) {
            return url + "EU";
        } else {
            return url + "TWN";
        }
    }
}
