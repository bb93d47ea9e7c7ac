/*
 * Makes sure the Facebook SDK is set up and logs the current user out of it; logoutFacebook runs
 * the setup first, so it can be called whether or not the SDK was already set up.
 */
package com.dorvania.yicamera.base;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.syvolin.log.AntsLog;

public class FacebookHelper {

    public static void initFacebookSdk(Context context) {
        // The three setup calls run only when FacebookSdk.isInitialized() returns false.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
            FacebookSdk.sdkInitialize(context);
            FacebookSdk.setAutoLogAppEventsEnabled(false);
        }
    }

    /**
     * Logs out only when a current access token exists and has not expired. Any exception from
     * setup or logout is logged and swallowed, so callers never see a failure.
     */
    public static void logoutFacebook(Context context) {
        try {
            initFacebookSdk(context);
            if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
                LoginManager.getInstance().logOut();
            }
        } catch (Exception e) {
            AntsLog.E("logout facebook error " + e.toString());
        }
    }
}
