/*
 * Assigns the package-visible cloudApi field of a CloudApiManager from outside its private
 * constructor.
 */
package com.syvolin.cloud.newCloud.download;

import com.syvolin.cloud.newCloud.interactor.CloudRepository;


public final class CloudApiInjector {

    public static void injectCloudApi(CloudApiManager instance, CloudRepository cloudApi) {
        instance.cloudApi = cloudApi;
    }
}
