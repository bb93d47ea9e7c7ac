package com.dorvania.yicamera.bean;

/**
 * Response of the app-version query (/vmanager/app/version): the upgrade record sits under "data"
 * and is absent when there is no upgrade.
 */
public class AppUpgradeInfoBean {
    private com.syvolin.cloud.newCloud.bean.AppUpgradeInfoBean data;

    public com.syvolin.cloud.newCloud.bean.AppUpgradeInfoBean getData() {
        return data;
    }
}
