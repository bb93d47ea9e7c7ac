/*
 * Static setters that put a CloudRepository and a UserSettings into a PayResultActivity's fields,
 * so setup code can supply those dependencies from outside the activity.
 */
package com.syvolin.cloud.newCloud.pay;

import com.syvolin.base.bean.UserSettings;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;


public final class PayResultActivityInjector {
    public static void injectCloudPayInfo(PayResultActivity instance, CloudRepository cloudPayInfo) {
        instance.bindingApi = cloudPayInfo;
    }

    public static void injectBaseBean(PayResultActivity baseActivity, UserSettings baseBean) {
        baseActivity.userSession = baseBean;
    }
}
