/*
 * Exposes CloudRepository requests as Rx Observables through one lazily created instance, and
 * remembers the status of the last parsed upgrade response for isUpgraded. cloudApi must be
 * assigned, for example through CloudApiInjector, before any request method is called.
 */
package com.syvolin.cloud.newCloud.download;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.syvolin.cloud.newCloud.CloudManager;
import com.syvolin.cloud.newCloud.bean.AppUpgradeInfoBean;
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

public class CloudApiManager {
    CloudRepository cloudApi;
    /**
     * Stays -1 until an upgrade response parses; only a parsed status of 1 makes isUpgraded true.
     */
    private int upgradeStatus = -1;

    private CloudApiManager() {
    }

    /**
     * The nested Holder class is initialized on first access, which the JVM does once and
     * thread-safely.
     */
    public static CloudApiManager getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        private static CloudApiManager instance = new CloudApiManager();
    }

    public Observable<AppUpgradeInfoBean> getAppUpgradeInfo(String os) {
       return cloudApi.getAppVersion(os).map(new Function<JsonElement, AppUpgradeInfoBean>() {
            @Override
            public AppUpgradeInfoBean apply(JsonElement object) throws Exception {
                AppUpgradeInfoBean appUpgradeInfoBean = new AppUpgradeInfoBean();
                // A JSON null body prints as "null" and is skipped, so the caller gets an empty
                // bean and upgradeStatus keeps its old value; a parse failure does the same after
                // printing the stack trace.
                if (!"null".equals(object.toString())) {
                    try {
                        appUpgradeInfoBean = new Gson().fromJson(object, AppUpgradeInfoBean.class);
                        upgradeStatus = appUpgradeInfoBean.getStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return appUpgradeInfoBean;
            }
        });
    }


    public Observable<BannerDetailInfo> getBannerDetail() {
        return cloudApi.getBannerAllList().map(bannerInfo -> {
            return bannerInfo;
        });
    }

    public Observable<String> getCloudString(String siid){
      return  cloudApi.getBannerStatistics(siid);
    }

    public void register(){
        CloudManager.getCloudComponent().injectEnvironment(this);
    }


    public boolean isUpgraded() {
        return upgradeStatus == 1;
    }
}
