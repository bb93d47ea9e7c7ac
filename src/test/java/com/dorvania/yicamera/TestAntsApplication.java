package com.dorvania.yicamera;

import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.UserManager;
import com.facebook.FacebookSdk;
import com.syvolin.base.util.PreferenceManager;
import com.tencent.bugly.crashreport.CrashReport;
import standin.cloud.CloudStandIn;

/**
 * The application under Robolectric (which picks Test&lt;App&gt; beside the manifest's AntsApplication by itself):
 * before the app starts, its server settings point at the cloud stand-in on 127.0.0.1, so no test or start run
 * reaches any other host.
 */
public class TestAntsApplication extends AntsApplication {
    public static final String[] URL_KEYS = {
            "DEBUG_BASE_URL", "DEBUG_BASE_TWN_URL", "DEBUG_BASE_EU_URL", "DEBUG_BASE_USA_URL",
            "DEBUG_API_URL", "DEBUG_PUSH_URL", "DEBUG_LOG_URL", "CUSTOM_H5_URL"};
    public static CloudStandIn cloud;

    @Override
    public void onCreate() {
        if (cloud == null) {
            cloud = CloudStandIn.start();
        }
        PreferenceManager.init(this, 1);
        // Each test is a fresh process with fresh preferences: no signed-in user or alert-server client left in memory
        // by another test.
        UserManager.getInstance().setUserInfo(null);
        HttpClientFactory.reset();
        resetRouter();
        for (String key : URL_KEYS) {
            PreferenceManager.getInstance().putString(key, cloud.url());
        }
        PreferenceManager.getInstance().putString("DEBUG_DNS_SERVER", "127.0.0.1");
        // the crash reporter's upload address (its library's own host otherwise)
        CrashReport.setServerUrl(cloud.url() + "/bugly");
        // the Facebook SDK's Graph calls (its domain; ShadowServerProtocol drops the https://graph. in front)
        FacebookSdk.setFacebookDomain(cloud.url().substring("http://".length()));
        super.onCreate();
    }

    /** ARouter keeps the application and the route tables of its first init for the life of the JVM and inits only
     * once: as in a fresh process, this test's application inits it anew. */
    private static void resetRouter() {
        try {
            for (String holder : new String[] {"com.alibaba.android.arouter.launcher.ARouter",
                    "com.alibaba.android.arouter.launcher._ARouter"}) {
                java.lang.reflect.Field hasInit = Class.forName(holder).getDeclaredField("hasInit");
                hasInit.setAccessible(true);
                hasInit.setBoolean(null, false);
            }
            java.lang.reflect.Method clear = Class.forName("com.alibaba.android.arouter.core.Warehouse")
                    .getDeclaredMethod("clear");
            clear.setAccessible(true);
            clear.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
