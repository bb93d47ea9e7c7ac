/*
 * Holds the cloud base addresses as mutable statics and picks among them by region. Several
 * helpers return page addresses, some taking an override from the downloaded AppConfig when one is
 * present. The regional addresses start out null, so setTestEnvironment or
 * setProductionEnvironment has to run before buildUrl is used. Until then, a non-China region
 * yields the text null followed by the path.
 */
package com.dorvania.yicamera.config2;

import android.text.TextUtils;

import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.ProductPagesJson;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config.UserAgreementConfig;
import com.syvolin.base.util.PreferenceManager;

public class ServerUrls {

    public static String globalUrl = "https://api.camvendor.example";
    public static String sgUrl;
    public static String usUrl;
    public static String euUrl;

    /**
     * China always maps to globalUrl, and the last branch catches every region that is not China,
     * USA or Europe; e.g. /x in the USA becomes usUrl followed by /x.
     */
    public static String buildUrl(String partialUrl) {
        if (RegionManager.isChina()) {
            return globalUrl + partialUrl;
        } else if (RegionManager.isUsa()) {
            return usUrl + partialUrl;
        } else if (RegionManager.isEurope()) {
            return euUrl + partialUrl;
        } else {
            return sgUrl + partialUrl;
        }
    }

    public static String getCloudBuyUrl() {
        String url = "https://app.camstore.example/#/toCloudBuy?newCloud=true";
        return url + "";
    }

    /**
     * Returns batteryBuyPage from the downloaded config, or an empty string when the config, its
     * product pages or that field is missing.
     */
    public static String getSupportUrl() {
        AppConfig config = ConfigStore.getConfigJson();
        String url = "";
        if (config != null && config.productPages != null) {
            ProductPagesJson productPagesJson = config.productPages;
            if (!TextUtils.isEmpty(productPagesJson.batteryBuyPage)) {
                url = productPagesJson.batteryBuyPage;
            }
        }
        return url;
    }

    /**
     * Builds the path with an empty lang value, then prefixes it with the regional base through
     * buildUrl.
     */
    public static String getPaypalUrl() {
        String url = "/page/paypal/index.jsp?";
        return buildUrl(url + "lang=");
    }

    /**
     * The config's privacyUrl replaces the built-in address only when non-empty; getTermsOfUseUrl
     * does the same with agreementUrl.
     */
    public static String getPrivacyPolicyUrl() {
        AppConfig config = ConfigStore.getConfigJson();
        String url = "https://www.camdocs.example/Doc/appPrivacyPolicy/";
        if (config != null && config.userAgreement != null) {
            UserAgreementConfig userAgreement = config.userAgreement;
            if (!TextUtils.isEmpty(userAgreement.privacyUrl)) {
                url = userAgreement.privacyUrl;
            }
        }
        return url;
    }

    public static String getTermsOfUseUrl() {
        AppConfig config = ConfigStore.getConfigJson();
        String url = "https://www.camdocs.example/Doc/appTermUs/";
        if (config != null && config.userAgreement != null) {
            UserAgreementConfig userAgreement = config.userAgreement;
            if (!TextUtils.isEmpty(userAgreement.agreementUrl)) {
                url = userAgreement.agreementUrl;
            }
        }
        return url;
    }

    /**
     * @return "测试地址"/"正式地址"
     */
    public static String setTestEnvironment(boolean isTestAPI) {
        // The test setting points all three regions at one host; globalUrl is left unchanged in
        // both branches.
        if (isTestAPI) {
            euUrl = "https://test-api.us.camvendor.example";
            usUrl = "https://test-api.us.camvendor.example";
            sgUrl = "https://test-api.us.camvendor.example";
        } else {
            usUrl = "https://gw-us.camvendor.example";
            euUrl = "https://gw-eu.camvendor.example";
            sgUrl = "https://gw-sg.camvendor.example";
        }
        return isTestAPI ? "测试地址" : "正式地址";
    }

    /**
     * Production addresses are set first so each stored override falls back to them; globalUrl
     * falls back to its current value.
     */
    public static String setProductionEnvironment() {
        String environment = setTestEnvironment(false);
        // The addresses CustomUrlActivity stored take effect on each start.
        globalUrl = PreferenceManager.getInstance().getString("DEBUG_BASE_URL", globalUrl);
        sgUrl = PreferenceManager.getInstance().getString("DEBUG_BASE_TWN_URL", sgUrl);
        euUrl = PreferenceManager.getInstance().getString("DEBUG_BASE_EU_URL", euUrl);
        usUrl = PreferenceManager.getInstance().getString("DEBUG_BASE_USA_URL", usUrl);
        return environment;
    }

    public static String getCloudVideoUrl() {
        return "http://files.camvendor.example/media/international_cloud_page_video.mp4";
    }

    public static String getCloudBuyH5Url() {
        return "http://h5.camvendor.example/apph5/#/cloudBuy";
    }
}
