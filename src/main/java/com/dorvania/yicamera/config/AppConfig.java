/*
 * Splits the app's remote configuration object into typed section configs, each built from a named
 * child object. Both constructors end in initConfigs, so every public section field is set after
 * construction even when the input is bad. A section whose key is absent gets a null JSONObject.
 * Of the section classes shown, all except P2pResolutionJson then end up with valid false.
 */
package com.dorvania.yicamera.config;

import org.json.JSONObject;

public class AppConfig {
    public HelpVideoJson helpVideo;
    public AdAnimationJson adAnimation;
    public CloudStorageJson cloudStorage;
    public GestureVideoJson gestureVideo;
    public P2pResolutionJson p2pResolution;
    public UserAgreementConfig userAgreement;
    public ProductPagesJson productPages;
    public CloudIntroVideoJson cloudIntroVideo;

    /**
     * Starts as an empty object, so a failed parse or a null argument still gives initConfigs an
     * object to read.
     */
    private JSONObject json = new JSONObject();

    public AppConfig(String jsonString) {
        try {
            // On a parse error json stays the empty object, and every section is built from a
            // missing key.
            json = new JSONObject(jsonString);
        } catch (Exception e) {

        }

        initConfigs();
    }

    public AppConfig(JSONObject jsonObject) {
        if (jsonObject != null) {
            json = jsonObject;
        }

        initConfigs();
    }

    private void initConfigs() {
        int bindSwitch = json.optInt("bindSwitch", 0);
        int disNewNonMiBind = json.optInt("disableNonMiNewAccount", 0);
        int disNonMiBind = json.optInt("disableNonMiBind", 0);

        int weixinFlag = json.optInt("weixinFlag", 1);

        // android app 更新
        AppVersionConfig appVersionConfig = new AppVersionConfig(json.optJSONObject("androidUpgrate"));

        helpVideo = new HelpVideoJson(json.optJSONObject("help_video"));
        adAnimation = new AdAnimationJson(json.optJSONObject("ad_animation"));
        cloudStorage = new CloudStorageJson(json.optJSONObject("cloud_storage"));
        gestureVideo = new GestureVideoJson(json.optJSONObject("gesture_video"));
        p2pResolution = new P2pResolutionJson(json.optJSONObject("p2p_resolution"));

        // new market activities
        MarketActivityConfig marketActivityConfig = new MarketActivityConfig(json.optJSONObject("prom_activities"));

        GiftPackJson giftPackJson = new GiftPackJson(json.optJSONObject("giftpack"));

        userAgreement = new UserAgreementConfig(json.optJSONObject("userAgreement"));

        productPages = new ProductPagesJson(json.optJSONObject("h5productpages"));

        cloudIntroVideo = new CloudIntroVideoJson(json.optJSONObject("cloudstorage_intro_video"));
    }

    /**
     * Returns 0 when the key is absent or is not a number.
     */
    public long getLong(String key) {
        return json != null ? json.optLong(key, 0L) : 0L;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
