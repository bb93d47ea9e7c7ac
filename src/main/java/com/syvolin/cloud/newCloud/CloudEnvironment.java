package com.syvolin.cloud.newCloud;

import com.syvolin.cloud.constants.CloudConstants.CloudConfigManager;

/**
 * The cloud module's environment (the test or the release params, as CloudManager.init loaded
 * them) and the app platform of its module config.
 */
public final class CloudEnvironment {
    private CloudEnvironment() {
    }

    public static String getEnvironment() {
        return CloudManager.isTestMode() ? CloudConfigManager.getTestEnvironment() : CloudConfigManager.getReleaseEnvironment();
    }

    public static String getAppName() {
        return CloudManager.getModuleConfig().getPlatform();
    }
}
