/*
 * Hands a session its key, cloud repository and app params, with each static method passing one
 * value to one Session setter.
 */
package com.syvolin.cloud.device;

import com.syvolin.base.di.AppParams;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;


public final class ModelMembersInjector {
    public static void injectSessionKey(Session instance, String value) {
        instance.setSessionKey(value);
    }

    public static void injectCloudConfig(Session instance, CloudRepository business) {
        instance.setCloudConfig(business);
    }

    public static void injectCloudContext(Session instance, AppParams context) {
        instance.setCloudContext(context);
    }
}
