/*
 * Keeps the signed-in user's profile and credentials in memory, backed by PreferenceManager string
 * keys so that they outlive the object. Each setter updates its field and writes the matching key.
 * Each getter returns its field, rereading that key whenever the field is null or empty, so the
 * first read on a fresh instance comes from storage. clear removes the stored keys and nulls the
 * fields. Country code and server are not held here but come from RegionManager.
 */
package com.dorvania.yicamera.bean;

import android.text.TextUtils;
import android.util.Log;

import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.base.util.PreferenceManager;

import java.io.File;

public class UserInfo implements com.syvolin.base.bean.UserInfo {

    /**
     * Each field caches one preference key; null or empty means it must be read from storage.
     */
    private String userName;
    private String icon;
    private String nickname;
    private String email;
    private String mobile;
    private String token;
    private String tokenSecret;
    private String xiaomiId;
    private String miAccessToken;
    private String userType;
    private String birthday;
    private String firstName;
    private String lastName;
    private String receiveEmail;

    /**
     * Kept in memory only: setAlertTime does not persist it, and it starts at 0 on each new
     * instance.
     */
    private long alertTime;

    /**
     * Cache for hasSmartService; smartServiceChecked makes the check run once per instance.
     */
    private boolean hasSmartService = false;
    private boolean smartServiceChecked = false;

    /**
     * These two values go only to preferences, with no field or getter in this class; clear
     * removes both keys.
     */
    public void setMiMacAlgorithm(String miMacAlgorithm) {
        PreferenceManager.getInstance().putString("USER_MI_MAC_ALGORITHM", miMacAlgorithm);
    }

    public void setMiMacKey(String miMacKey) {
        PreferenceManager.getInstance().putString("USER_MI_MAC_KEY", miMacKey);
    }

    public void setReceiveEmail(String receiveEmail) {
        this.receiveEmail = receiveEmail;
        PreferenceManager.getInstance().putString("USER_RECEIVE_EMAIL", receiveEmail);
    }

    public void setAlertTime(long alertTime) {
        this.alertTime = alertTime;
    }

    /**
     * The lazy getters share one rule: while the field is null or empty, every call rereads its
     * key, so a stored empty value is fetched again on each call.
     */
    public String getMiAccessToken() {
        if (TextUtils.isEmpty(miAccessToken)) {
            miAccessToken = PreferenceManager.getInstance().getString("USER_Mi_ACCCESS_TOKEN");
        }
        return miAccessToken;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        PreferenceManager.getInstance().putString("USER_NAME", userName);
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
        PreferenceManager.getInstance().putString("USER_BIRTHDAY", birthday);
    }

    public void setEmail(String email) {
        this.email = email;
        PreferenceManager.getInstance().putString("USER_EMAIL", email);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        PreferenceManager.getInstance().putString("USER_FIRST_NAME", firstName);
    }

    public void setIcon(String icon) {
        this.icon = icon;
        PreferenceManager.getInstance().putString("USER_ICON", icon);
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        PreferenceManager.getInstance().putString("USER_LAST_NAME", lastName);
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
        PreferenceManager.getInstance().putString("USER_MOBILE", mobile);
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
        PreferenceManager.getInstance().putString("USER_NICKNAME", nickname);
    }

    public void setXiaomiId(String xiaomiId) {
        this.xiaomiId = xiaomiId;
        PreferenceManager.getInstance().putString("USER_XIAOMI_ID", xiaomiId);
    }

    public void setToken(String token) {
        this.token = token;
        PreferenceManager.getInstance().putString("TOKEN", token);
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
        PreferenceManager.getInstance().putString("TOKEN_SECRET", tokenSecret);
    }

    public void setUserType(String userType) {
        this.userType = userType;
        PreferenceManager.getInstance().putString("USER_TYPE", userType);
    }

    @Override
    public String getCountryCode() {
        return RegionManager.getCountryCode();
    }

    @Override
    public String getFirstName() {
        if (TextUtils.isEmpty(firstName)) {
            firstName = PreferenceManager.getInstance().getString("USER_FIRST_NAME");
        }
        return firstName;
    }

    @Override
    public String getNickname() {
        if (TextUtils.isEmpty(nickname)) {
            nickname = PreferenceManager.getInstance().getString("USER_NICKNAME");
        }
        return nickname;
    }

    @Override
    public String getRegionalUserName() {
        // Prefixes the user name with the country code, e.g. country "US" and user name "123" give
        // "US_123".
        return RegionManager.getCountryCode() + "_" + getUserName();
    }

    @Override
    public String getLastName() {
        if (TextUtils.isEmpty(lastName)) {
            lastName = PreferenceManager.getInstance().getString("USER_LAST_NAME");
        }
        return lastName;
    }

    @Override
    public String getAccount() {
        return getUserName();
    }

    @Override
    public String getSecret() {
        return getTokenSecret();
    }

    @Override
    public String getToken() {
        return loadToken();
    }

    @Override
    public String getTokenWithSecret() {
        // Joins token and secret with "&", e.g. "abc" and "xyz" give "abc&xyz". A null part
        // appears as the text "null", because string concatenation renders null that way.
        return loadToken() + "&" + getTokenSecret();
    }

    @Override
    public String getIcon() {
        if (TextUtils.isEmpty(icon)) {
            icon = PreferenceManager.getInstance().getString("USER_ICON");
        }
        return icon;
    }

    @Override
    public String getServer() {
        return RegionManager.getServerForRegion();
    }

    public String getUserName() {
        if (TextUtils.isEmpty(userName)) {
            userName = PreferenceManager.getInstance().getString("USER_NAME");
        }
        return userName;
    }

    /**
     * The server's user id, stored as the user name (refreshUserInfo writes "userid" there).
     */
    public String getUserId() {
        return getUserName();
    }

    public String getUserAccount() {
        return getUserName();
    }

    public String getBirthday() {
        if (TextUtils.isEmpty(birthday)) {
            birthday = PreferenceManager.getInstance().getString("USER_BIRTHDAY");
        }
        return birthday;
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email)) {
            email = PreferenceManager.getInstance().getString("USER_EMAIL");
        }
        return email;
    }

    public String getMobile() {
        if (TextUtils.isEmpty(mobile)) {
            mobile = PreferenceManager.getInstance().getString("USER_MOBILE");
        }
        return mobile;
    }

    public String getXiaomiId() {
        if (TextUtils.isEmpty(xiaomiId)) {
            xiaomiId = PreferenceManager.getInstance().getString("USER_XIAOMI_ID");
        }
        return xiaomiId;
    }

    /**
     * getToken and getTokenWithSecret both read the token through this method, so they see the
     * same lazy reload.
     */
    public String loadToken() {
        if (TextUtils.isEmpty(token)) {
            token = PreferenceManager.getInstance().getString("TOKEN");
        }
        return token;
    }

    public String getTokenSecret() {
        if (TextUtils.isEmpty(tokenSecret)) {
            tokenSecret = PreferenceManager.getInstance().getString("TOKEN_SECRET");
        }
        return tokenSecret;
    }

    public String getUserType() {
        if (TextUtils.isEmpty(userType)) {
            userType = PreferenceManager.getInstance().getString("USER_TYPE");
        }
        return userType;
    }

    /**
     * Turns on when the system property "log.tag.smartservice" parses to 1 or when the marker file
     * exists; an unset property defaults to "0" and counts as off. The result is cached after the
     * first call, so later changes to the property or the file go unseen by this instance.
     */
    public boolean hasSmartService() {
        if (!smartServiceChecked) {
            hasSmartService = Integer.valueOf(System.getProperty("log.tag.smartservice", "0")) == 1;
            File file = new File("/mnt/sdcard/testsmartservice");
            hasSmartService = hasSmartService || file.exists();
            Log.i("Robin", "hasSmartService: " + System.getProperty("log.tag.smartservice"));
            Log.i("Robin", "hasSmartService: " + hasSmartService);
            smartServiceChecked = true;
        }
        return hasSmartService;
    }

    /**
     * Logged in means a non-empty user name. It is read through getUserName, so a name stored by
     * an earlier instance counts.
     */
    public boolean isLoggedIn() {
        String userName = getUserName();
        return userName != null && !TextUtils.isEmpty(userName);
    }

    /**
     * A configured start time of 0 turns the alert off. Otherwise it shows only when alertTime is
     * strictly later, e.g. start 1000 with alertTime 1000 gives false and 1001 gives true. Since
     * alertTime is 0 until set, a positive start time gives false before setAlertTime is called.
     */
    public boolean shouldShowAlert() {
        long alert_time = ConfigStore.getConfigJson().getLong("app_alert_oneday_utc_starttime");
        if (alert_time == 0) {
            return false;
        }
        return alertTime > alert_time;
    }

    /**
     * Only "1" and "0" are accepted from memory; anything else, including null, triggers a reread
     * with default "1". So an account that never stored the key counts as receiving email, and a
     * stored "0" turns it off.
     */
    public boolean isReceiveEmail() {
        if (TextUtils.isEmpty(receiveEmail) || !("1".equals(receiveEmail) || "0".equals(receiveEmail))) {
            receiveEmail = PreferenceManager.getInstance().getStringOrDefault("USER_RECEIVE_EMAIL", "1");
        }
        return "1".equals(receiveEmail);
    }

    /**
     * Requires a login and a non-empty user type. Type "1" also needs a non-empty Mi access token,
     * while any other type counts as bound. E.g. type "2" with no token gives true, and type "1"
     * with no token gives false.
     */
    public boolean isXiaomiBound() {
        if (!isLoggedIn()) {
            return false;
        }
        String userType = getUserType();
        String miAccessToken = getMiAccessToken();
        if (!TextUtils.isEmpty(userType)) {
            return !userType.equals("1") || !TextUtils.isEmpty(miAccessToken);
        } else {
            return false;
        }
    }

    /**
     * Also removes keys that no setter in this class writes, such as USER_PASSWORD, TOKEN_TIME and
     * ADS_ALERT_JSON_STRING.
     */
    public void clear() {
        PreferenceManager.getInstance().remove("USER_NAME");
        PreferenceManager.getInstance().remove("USER_NICKNAME");
        PreferenceManager.getInstance().remove("USER_EMAIL");
        PreferenceManager.getInstance().remove("USER_MOBILE");
        PreferenceManager.getInstance().remove("USER_PASSWORD");
        PreferenceManager.getInstance().remove("TOKEN");
        PreferenceManager.getInstance().remove("TOKEN_SECRET");
        PreferenceManager.getInstance().remove("TOKEN_TIME");
        PreferenceManager.getInstance().remove("USER_TYPE");
        PreferenceManager.getInstance().remove("USER_NICKNAME");
        PreferenceManager.getInstance().remove("USER_ICON");
        PreferenceManager.getInstance().remove("USER_IS_XIAOMI_BINDING");
        PreferenceManager.getInstance().remove("K3_PUBLIC_TOKEN");
        PreferenceManager.getInstance().remove("K3_PUBLIC_SECRET");
        PreferenceManager.getInstance().remove("K3_PRIVATE_TOKEN");
        PreferenceManager.getInstance().remove("K3_PRIVATE_SECRET");
        PreferenceManager.getInstance().remove("USER_Mi_ACCCESS_TOKEN");
        PreferenceManager.getInstance().remove("USER_MI_MAC_ALGORITHM");
        PreferenceManager.getInstance().remove("USER_MI_MAC_KEY");
        PreferenceManager.getInstance().remove("ADS_ALERT_JSON_STRING");
        PreferenceManager.getInstance().remove("USER_BIRTHDAY");
        PreferenceManager.getInstance().remove("USER_FIRST_NAME");
        PreferenceManager.getInstance().remove("USER_LAST_NAME");
        PreferenceManager.getInstance().remove("USER_RECEIVE_EMAIL");
        PreferenceManager.getInstance().remove("USER_XIAOMI_ID");

        // The fields are nulled as well as the keys, because each getter returns a non-empty field
        // without reading preferences; alertTime and the smart-service cache are left unchanged.
        userName = null;
        nickname = null;
        email = null;
        mobile = null;
        tokenSecret = null;
        token = null;
        userType = null;
        birthday = null;
        firstName = null;
        lastName = null;
        receiveEmail = null;
        miAccessToken = null;
        xiaomiId = null;
        icon = null;
    }

    public void setMiAccessToken(String miAccessToken) {
        this.miAccessToken = miAccessToken;
        PreferenceManager.getInstance().putString("USER_Mi_ACCCESS_TOKEN", miAccessToken);
    }
}
