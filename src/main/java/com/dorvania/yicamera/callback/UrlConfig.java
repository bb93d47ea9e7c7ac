/*
 * Builds full server URLs by appending a path to a base chosen from the app's region. The API,
 * push and log bases can be replaced by a non-empty debug preference, and the static base cannot.
 * Regions are checked in the order China, USA, Europe, so the first match wins, and a fourth base
 * serves every other region.
 */
package com.dorvania.yicamera.callback;

import android.text.TextUtils;

import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.ServerUrls;
import com.syvolin.base.util.PreferenceManager;

public class UrlConfig {

    public static String getApiUrl(String url) {
        // Example: a stored value B with url /a returns B/a. The path is appended as is, so the
        // caller supplies the leading slash.
        String stored = PreferenceManager.getInstance().getString("DEBUG_API_URL", null);
        if (!TextUtils.isEmpty(stored)) {
            return stored + url;
        }
        if (RegionManager.isChina()) {
            return "https://api.vendor.example" + url;
        }
        if (RegionManager.isUsa()) {
            return "https://api.us.vendor.example" + url;
        }
        if (RegionManager.isEurope()) {
            return "https://api.eu.vendor.example" + url;
        }
        // Every region other than China, USA and Europe gets this fallback base.
        return "https://api-sg-pre.vendor.example" + url;
    }

    /**
     * Reads the ServerUrls fields on each call, so a change to them affects the next URL built.
     */
    public static String getStaticUrl(String url) {
        if (RegionManager.isChina()) {
            return ServerUrls.globalUrl + url;
        }
        if (RegionManager.isUsa()) {
            return ServerUrls.usUrl + url;
        }

        if (RegionManager.isEurope()) {
            return ServerUrls.euUrl + url;
        }
        return ServerUrls.sgUrl + url;
    }

    public static String getPushUrl(String url) {
        String stored = PreferenceManager.getInstance().getString("DEBUG_PUSH_URL", null);
        if (!TextUtils.isEmpty(stored)) {
            return stored + url;
        }
        // There is no China branch here, so China falls through to the last base along with every
        // other region.
        if (RegionManager.isUsa()) {
            return "https://api-push-us.vendor.example" + url;
        }
        if (RegionManager.isEurope()) {
            return "https://api-push-eu.vendor.example" + url;
        }
        return "https://api-push-as.vendor.example" + url;
    }


    /**
     * Returns only the base, with no path, and is checked in the same order as getApiUrl.
     */
    public static String getLogUrl() {
        String stored = PreferenceManager.getInstance().getString("DEBUG_LOG_URL", null);
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        if (RegionManager.isChina()) {
            return "https://log.vendor.example";
        }
        if (RegionManager.isUsa()) {
            return "https://logus.vendor.example";
        }
        if (RegionManager.isEurope()) {
            return "https://logeu.vendor.example";
        }
        return "https://logas.vendor.example";
    }
}
