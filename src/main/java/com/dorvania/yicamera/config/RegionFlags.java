/*
 * Process-wide flags describing the current region, which RegionManager writes after each region
 * change.
 */
package com.dorvania.yicamera.config;

import com.syvolin.base.util.PreferenceManager;

public class RegionFlags {
    public static boolean isUsa;
    public static boolean isEurope;
    public static boolean hasGlobalService;
    public static boolean isMultiRegion;
    public static int cloudPlanType;
    public static boolean hasPremiumFeatures;
    public static boolean hasRegionalServer;
    public static String regionCode = "USA";
    public static boolean isLegacy;
    public static boolean isDefault = true;
    public static boolean hasKit;

    /**
     * Clears only some flags: isMultiRegion, hasPremiumFeatures, regionCode, isLegacy and
     * isDefault keep their earlier values, so the caller must set the ones it needs. hasKit is
     * reloaded from preferences.
     */
    public static void resetFlags() {
        isUsa = false;
        isEurope = false;
        hasGlobalService = false;
        cloudPlanType = 0;
        hasRegionalServer = false;
        hasKit = PreferenceManager.getInstance().getBoolean("has_kit", false);
    }
}
