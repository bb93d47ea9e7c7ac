/*
 * Produces device identifiers that persist across runs through app preferences. getAndroidId
 * prefers the system ANDROID_ID and pins the first value it sees. It falls back to a stored random
 * UUID when that id is empty or equals one fixed value. getOriginKey derives an id from Build
 * field lengths, caches it Base64-encoded, and appends "default".
 */
package com.syvolin.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.syvolin.base.BaseApplication;
import com.syvolin.base.log.AppLogger;

import java.util.UUID;

public class DeviceIdUtil {
    public static String getAndroidId() {
        String android_id = Settings.System.getString(BaseApplication.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);

        String androidIdV2;
        String tempId;

        if (!TextUtils.isEmpty(android_id) && !android_id.equals("9774d56d682e549c")) {

            tempId = PreferenceManager.getInstance().getString("deviceAndroidId");
            AppLogger.errorWithTag("YiPushServiceManager", "androidId:" + android_id + ",oldId:" + tempId);
            if (TextUtils.isEmpty(tempId)) {
                PreferenceManager.getInstance().putString("deviceAndroidId", android_id);

                androidIdV2 = android_id;
            } else if (tempId.equals(android_id)) {
                androidIdV2 = android_id;
            } else {
                // A stored id that differs from the current system id wins, so the value first
                // returned stays the same.
                androidIdV2 = tempId;
            }
        } else {

            tempId = PreferenceManager.getInstance().getString("deviceAndroidUuid");
            if (TextUtils.isEmpty(tempId)) {
                // Generated once and saved, so later calls return the same "yps_" value.
                androidIdV2 = "yps_" + UUID.randomUUID().toString();
                PreferenceManager.getInstance().putString("deviceAndroidUuid", androidIdV2);
            } else {
                androidIdV2 = tempId;
            }
        }

        return androidIdV2;
    }

    private static String getOriginId() {
        SharedPreferences prefs = BaseApplication.getApplication().getSharedPreferences("origin", Context.MODE_PRIVATE);
        String originid = prefs.getString("origin_id", "");
        if (TextUtils.isEmpty(originid)) {
            // After the String "35", each term appends one digit, the last digit of a field's
            // length; there are 13 terms, giving a 15-character id. For example, a BRAND of length
            // 12 adds "2".
            originid = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + "1".length() % 10
                    + Build.DEVICE.length() % 10
                    + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10
                    + Build.MANUFACTURER.length()
                    % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10
                    + Build.TYPE.length()
                    % 10 + Build.USER.length() % 10;
            // Only the encoded form is stored; the else branch decodes it back.
            prefs.edit().putString("origin_id", Base64.encodeToString(originid.getBytes(), Base64.DEFAULT)).apply();
        } else {
            originid = new String(Base64.decode(originid, Base64.DEFAULT));
        }
        return originid;
    }

    public static String getOriginKey() {
        String key = getOriginId();
        key = key + "default";
        return key;
    }
}
