/*
 * Keeps the server-side user profile's timezone, language and location matched to the device's
 * region settings, and reads the notification sound from the same profile. Each call builds a
 * UserApi from the current user's token and secret, and results come only through callbacks or
 * logs. checkUserLanguage reads the profile through getUserLanguage and calls setUserLanguage only
 * when some field differs. getNotifySoundUri reads the same ext-info endpoint for a different
 * field.
 */
package com.dorvania.yicamera.base;

import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.base.http.Response;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class UserLanguageManager {
    public static void checkUserLanguage() {
        getUserLanguage(new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Only a mismatch triggers a write. A matching profile or a failed read sends
                // nothing, because onFailure is empty.
                if (result) {
                    setUserLanguage(false, "");
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Calls back true when the stored profile differs from the device in any one of timezone,
     * language or location. It calls back false when all three match.
     */
    public static void getUserLanguage(final ResultCallback<Boolean> callback) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        new UserApi(userInfo.loadToken(), userInfo.getTokenSecret()).getExtInfo(userInfo.getUserName(),
                new SessionCallback() {
                    @Override
                    public void handleFailure(int statusCode, String content) {
                        AntsLog.d("UserLanguageManager", "getUserLanguage onFailure : " + statusCode);
                        callback.onFailure();
                    }

                    @Override
                    public void handleSuccess(int statusCode, JSONObject content) {
                        // A missing code reads as 0 through optInt, and the error branch is taken
                        // unless 0 is the success code.
                        int code = content.optInt("code");
                        if (Response.getSuccessCode() == code) {
                            JSONObject object = content.optJSONObject("data");
                            String timezone = object.optString("timezone");
                            String language = object.optString("language");
                            String location = object.optString("location");
                            AntsLog.d("UserLanguageManager", "getUserLanguage timezone:" + timezone + "; language:" + language + "; location:" + location);
                            // One difference is enough. For example, a stored language "en"
                            // against a device locale "de" gives true even if timezone and
                            // location match. Location is compared with RegionManager.getServer(),
                            // not with the country code.
                            boolean result = !RegionManager.getTimeZoneId().equals(timezone)
                                    || !RegionManager.resolveLocale().equals(language)
                                    || !RegionManager.getServer().equals(location);

                            callback.onSuccess(result);
                        } else {
                            AntsLog.d("UserLanguageManager", "getUserLanguage onFailure error code : " + statusCode);
                            callback.onFailure();
                        }
                    }
                });
    }

    public static void getNotifySoundUri(final ResultCallback<String> callback) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        new UserApi(userInfo.loadToken(), userInfo.getTokenSecret()).getExtInfo(userInfo.getUserName(),
                new SessionCallback() {
                    @Override
                    public void handleFailure(int statusCode, String content) {
                        callback.onFailure();
                    }

                    @Override
                    public void handleSuccess(int statusCode, JSONObject content) {
                        AntsLog.d("UserLanguageManager", "response:" + content.toString());
                        int code = content.optInt("code");
                        if (Response.getSuccessCode() == code) {
                            JSONObject object = content.optJSONObject("data");
                            // optString returns an empty string when the field is absent, so the
                            // callback can receive "" as well as a real URI.
                            String notifySoundUri = object.optString("notifySoundUri");
                            callback.onSuccess(notifySoundUri);
                        } else {
                            callback.onFailure();
                        }
                    }
                });
    }

    /**
     * Sends the device timezone, locale and country code along with the ring path and notification
     * flag. The response is only logged, so callers never learn whether the update succeeded.
     */
    public static void setUserLanguage(boolean needSetNotification, String notifyRingPath) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        String timeZoneStr = RegionManager.getTimeZoneId();
        AntsLog.d("TimeZoneDebug", "setUserLanguage timeZoneStr="+timeZoneStr);
        UserApi userApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userApi.updateUserSettings(userInfo.getUserName(), timeZoneStr, RegionManager.resolveLocale(), RegionManager.getCountryCode(),
                notifyRingPath, needSetNotification, new SessionCallback() {
            @Override
            public void handleFailure(int statusCode, String content) {
                AntsLog.d("UserLanguageManager", "setUserLanguage onFailure statusCode : " + statusCode);
            }

            @Override
            public void handleSuccess(int statusCode, JSONObject content) {
                AntsLog.d("UserLanguageManager", "setUserLanguage onSuccess statusCode : " + content);
            }

        });
    }
}
