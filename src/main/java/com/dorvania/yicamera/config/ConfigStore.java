/*
 * Saves and loads app configuration in shared preferences through the SharedPreferenceUtil
 * singleton, each value under its own fixed string key. Plain values such as picture URLs, paths
 * and the test switch are stored as they are. JSON-backed config objects are saved as their
 * toString() text and rebuilt on read by passing that stored string to their String constructors,
 * so a getter only returns what a setter wrote under the same key.
 */
package com.dorvania.yicamera.config;

import com.syvolin.base.util.SharedPreferenceUtil;

/**
 * 持久化存储各种配置信息
 */
public class ConfigStore {

    public static String getAdAnimationPic() {
        return SharedPreferenceUtil.getInstance().getString("AD_ANIMATION_PIC");
    }

    public static AdAnimationJson getAdAnimationJson() {
        return new AdAnimationJson(SharedPreferenceUtil.getInstance().getString("AD_ANIMATION_JSON"));
    }

    public static String getAdsAlertPic() {
        return SharedPreferenceUtil.getInstance().getString("ADS_ALERT_PIC_KEY");
    }

    public static CloudStorageJson getCloudStorageJson() {
        return new CloudStorageJson(SharedPreferenceUtil.getInstance().getString("CLOUD_STORAGE_JSON"));
    }

    /**
     * The setting number is appended to the key, so setting 3 reads "CLOUD_STORAGE_PIC_KEY3"; each
     * setting keeps its own picture URL, written by setCloudStoragePic with the same number.
     */
    public static String getCloudStoragePic(int setting) {
        return SharedPreferenceUtil.getInstance().getString("CLOUD_STORAGE_PIC_KEY" + setting);
    }



    public static AppConfig getConfigJson() {
        return new AppConfig(SharedPreferenceUtil.getInstance().getString("CONFIG_JSON"));
    }

    public static String getFirmwareUpdateManualPath() {
        return SharedPreferenceUtil.getInstance().getString("FIRMWARE_UPDATE_MANUAL_PATH_KEY");
    }

    public static P2pResolutionJson getP2pResolutionJson() {
        return new P2pResolutionJson(SharedPreferenceUtil.getInstance().getString("P2P_RESOLUTION_JSON"));
    }

    public static int getTestUrlSwitch() {
        return SharedPreferenceUtil.getInstance().getInt("TEST_URL_SWITCH");
    }

    /**
     * The object's toString() text is what gets stored, so it has to be JSON that the
     * AdAnimationJson String constructor in getAdAnimationJson can parse back; the same round trip
     * applies to every JSON setter here.
     */
    public static void setAdAnimationJson(AdAnimationJson adAnimationJson) {
        SharedPreferenceUtil.getInstance().putString("AD_ANIMATION_JSON", adAnimationJson.toString());
    }

    public static void setAdAnimationPic(String url) {
        SharedPreferenceUtil.getInstance().putString("AD_ANIMATION_PIC", url);
    }

    public static void setAdsAlertJson(AdsJson adsAlertJson) {
        SharedPreferenceUtil.getInstance().putString("ADS_ALERT_JSON_KEY", adsAlertJson.toString());
    }

    public static void setAdsAlertPic(String url) {
        SharedPreferenceUtil.getInstance().putString("ADS_ALERT_PIC_KEY", url);
    }

    public static void setCloudStorageJson(CloudStorageJson cloudStorageJson) {
        SharedPreferenceUtil.getInstance().putString("CLOUD_STORAGE_JSON", cloudStorageJson.toString());
    }

    public static void setCloudStoragePic(int setting, String url) {
        SharedPreferenceUtil.getInstance().putString("CLOUD_STORAGE_PIC_KEY" + setting, url);
    }

    public static void setCloudStorageInternationalPrice(String price) {
        SharedPreferenceUtil.getInstance().putString("CLOUD_STORAGE_INTERNATIONAL_PRICE_KEY", price);
    }

    public static void setConfigJson(AppConfig configJson) {
        SharedPreferenceUtil.getInstance().putString("CONFIG_JSON", configJson.toString());
    }

    public static void setFirmwareUpdateManualPath(String path) {
        SharedPreferenceUtil.getInstance().putString("FIRMWARE_UPDATE_MANUAL_PATH_KEY", path);
    }

    public static void setP2pResolutionJson(P2pResolutionJson p2pResolutionJson) {
        SharedPreferenceUtil.getInstance().putString("P2P_RESOLUTION_JSON", p2pResolutionJson.toString());
    }

    /**
     * Stored as an int; isTestUrlSwitchOn treats any non-zero value, not only 1, as on.
     */
    public static void setTestUrlSwitch(int isOpen) {
        SharedPreferenceUtil.getInstance().putInt("TEST_URL_SWITCH", isOpen);
    }

    /**
     * Reads the key that setAdsAlertJsonString writes and rebuilds it as a UserAgreementConfig
     * from the stored string.
     */
    public static UserAgreementConfig getAdsAlertJson() {
        return new UserAgreementConfig(SharedPreferenceUtil.getInstance().getString("ADS_ALERT_JSON_STRING"));
    }

    public static void setAdsAlertJsonString(UserAgreementConfig adsAlertJson) {
        SharedPreferenceUtil.getInstance().putString("ADS_ALERT_JSON_STRING", adsAlertJson.toString());
    }

    public static boolean isTestUrlSwitchOn() {
        return getTestUrlSwitch() != 0;
    }
}
