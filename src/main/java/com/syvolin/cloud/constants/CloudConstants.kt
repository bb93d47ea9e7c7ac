package com.syvolin.cloud.constants

/**
 * Names the cloud module shares: the platform and app flavours it tells apart, the channel codes
 * sent with a purchase, and the keys under which the cloud params files (assets
 * params/cloud_params_*.json, china_params/cloud_params_*.json) hold the H5 page addresses.
 */
object CloudConstants {

    /** Key of the E911 purchase page in the cloud params. */
    const val E911_URL = "e911_url"

    /**
     * Platform, flavour, code and page-key names. Each is a plain value; a page address is read
     * with AppParams.getParam(key).
     */
    object CloudConfigManager {
        const val newUserType = 1

        // The app's distribution channel: the app key the app component is built with.
        private var channel = ""

        /** Reads the channel once the app component is built. */
        @JvmStatic fun init() {
            channel = com.syvolin.base.BaseApplication.getApplication().getAppComponent().appKey
        }

        @JvmStatic fun getChannel() = channel

        @JvmStatic fun mainPlatform() = "yihome"
        @JvmStatic fun mainPlatformAlias() = "yilife"
        @JvmStatic fun secondaryPlatform() = "kami"
        @JvmStatic fun tertiaryPlatform() = "kangjia"
        @JvmStatic fun fallbackPlatform() = "yiiot"
        @JvmStatic fun getDefaultPlatform() = mainPlatform()
        @JvmStatic fun getTargetPlatform() = mainPlatformAlias()
        @JvmStatic fun getE911Platform() = mainPlatform()

        @JvmStatic fun getYiHomeFlavor() = "yihome"
        @JvmStatic fun getYiHomeSecondaryFlavor() = "yilife"
        @JvmStatic fun getIotFlavor() = "yiiot"
        @JvmStatic fun getIotSecondaryFlavor() = "kamiiot"
        @JvmStatic fun getMainAppType() = "yihome"
        @JvmStatic fun getPrimaryE911Module() = "yihome"
        @JvmStatic fun getSecondaryE911Module() = "kami"

        @JvmStatic fun getDefaultCloudCode() = "yilife"
        @JvmStatic fun getYihomeCloudCode() = "yihome"
        @JvmStatic fun getYilifeCloudCode() = "yilife"
        @JvmStatic fun getKamihomeCloudCode() = "kamihome"
        @JvmStatic fun getOtherCloudCode() = "other"

        @JvmStatic fun getChinaRegion() = "CN"
        @JvmStatic fun getReleaseEnvironment() = "release"
        @JvmStatic fun getTestEnvironment() = "test"
        @JvmStatic fun getTargetEnvironment() = getReleaseEnvironment()

        // keys of the cloud params files
        @JvmStatic fun getAppKey() = "app_key"
        @JvmStatic fun getBuyUrl() = "buy_url"
        @JvmStatic fun purchaseUrl() = "purchase_url"
        @JvmStatic fun defaultPurchaseUrl() = "default_purchase_url"
        @JvmStatic fun purchaseUrlTemplate() = "purchase_url_template"
        @JvmStatic fun oldPurchaseUrl() = "old_purchase_url"
        @JvmStatic fun renewUrl() = "renew_url"
        @JvmStatic fun orderUrl() = "order_url"
        @JvmStatic fun orderPanelUrl() = "order_panel_url"
        @JvmStatic fun nickNameUrl() = "nick_name_url"
        @JvmStatic fun tutorialUrl() = "tutorial_url"
        @JvmStatic fun helpUrl() = "help_url"
        @JvmStatic fun guideUrl() = "guide_url"
        @JvmStatic fun getE911BuyUrlKey() = E911_URL
        @JvmStatic fun getE911DisconnectPath() = "e911_disconnect_url"
        @JvmStatic fun getE911FaqPath() = "e911_faq_url"
    }
}
