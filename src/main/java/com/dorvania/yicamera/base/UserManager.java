/*
 * Holds the signed-in user's profile in one lazily created UserInfo and runs the account lifecycle
 * around it. Each login method calls a server API, copies the returned data and session token into
 * that UserInfo, runs checkLastUser and initBabyModule, and then reports the body's code and flag
 * to a Callback2. Later calls such as refreshUserInfo, changePassword, checkUserState and
 * updateUserFlag build their API clients from the stored token and token secret, so they rely on
 * an earlier login. logout resets per-user caches, databases, push and HTTP state, records the
 * outgoing user id, and replaces the profile with an empty one.
 */
package com.dorvania.yicamera.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformActivity;
import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.api.CloudApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.AdAlertManager;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.AlertManager;
import com.dorvania.yicamera.db.CloudImageDbManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.db.InvitationDbManager;
import com.dorvania.yicamera.db.MessageDbManager;
import com.dorvania.yicamera.db.TimelapsedVideoDbManager;
import com.dorvania.yicamera.facetag.FaceTagManager;
import com.dorvania.yicamera.room.AppDataBase;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.http.Response;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.cloud.e911.E911Manager;
import com.syvolin.cloud.newCloud.CloudCache;
import com.syvolin.cloud.newCloud.CloudManager;
import com.xiaomi.assemble.control.FCMPushManager;
import com.syvolin.babycam.BabyModuleManager;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 注册、登陆会话管理
 */

public class UserManager {
    /**
     * Shared instance, created by the first getInstance call and kept in a static field from then
     * on.
     */
    private static UserManager instance;
    /**
     * Profile and credentials of the current user. logout sets it to null, and getUserInfo then
     * recreates it empty.
     */
    private UserInfo userInfo;

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Compares the just-set user name with LAST_USER_ID, which logout writes. When a different
     * user signs in, the stored recent share contacts are dropped so one account's list is not
     * carried over to another. Every login path calls this after setting the user name.
     */
    private void checkLastUser() {
        String lastUser =
                PreferenceManager.getInstance().getString("LAST_USER_ID");
        AntsLog.d("UserManager", "checkLastUser lastUser=" + lastUser + " user.getUserAccount()=" + getUserInfo().getUserName());
        if (!lastUser.equals(userInfo.getUserName())) {
            PreferenceManager.getInstance().remove("deviceShareRecentContacts");
        }
    }


    /**
     * Treats two URI strings as equal when both are non-empty and their path and authority match.
     * Scheme, query and fragment are ignored, so two strings that differ only in scheme or in a
     * query parameter count as the same.
     */
    private boolean isSameUri(String uriString1, String uriString2) {
        // Empty or null input never matches. A missing stored icon therefore lets any new icon
        // through.
        if (TextUtils.isEmpty(uriString1) || TextUtils.isEmpty(uriString2)) {
            return false;
        }
        Uri oldUri = Uri.parse(uriString1);
        Uri newUri = Uri.parse(uriString2);
        if (oldUri == null || newUri == null) {
            return false;
        } else {
            return oldUri.getPath().equals(newUri.getPath()) && oldUri.getAuthority().equals(newUri.getAuthority());
        }
    }

    /**
     * 获取用户信息
     */
    public UserInfo getUserInfo() {
        // Creates an empty profile on demand, so this never returns null, even right after logout
        // has nulled the field.
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    /**
     * Does nothing for a logged-out user. Otherwise it hands the user type, the Mi access token
     * and the session token and secret to HttpClientFactory, which logout later resets.
     */
    public void initCloudAccount(Context context) {
        if (!getUserInfo().isLoggedIn()) {
            return;
        }
        HttpClientFactory.init(context,getUserInfo().getUserType(),getUserInfo().getMiAccessToken(), getUserInfo().loadToken(),getUserInfo().getTokenSecret());
    }

    /**
     * Sends the user name and the entered password through UserApi.deleteUser. It reports true
     * only when the body's code equals the success code. Any other body code, or a transport
     * failure, goes to onFailure with a null bundle.
     */
    public void checkPassword(String password, final Callback2<Boolean> callback) {
        UserApi baseApi = new UserApi(getUserInfo().loadToken(),getUserInfo().getTokenSecret());
        baseApi.deleteUser(userInfo.getUserName(), password, new SessionCallback() {
            @Override
            public void handleSuccess(int code, JSONObject response) {
                AntsLog.d("response", (response != null ? response.toString() : "null"));
                // The HTTP call can succeed while the body still carries an error code. -1 is the
                // fallback when the body has no code field.
                int responseCode = response.optInt("code", -1);
                if (responseCode == Response.getSuccessCode()) {
                    callback.onSuccess(Response.getSuccessCode(), true);
                } else {
                    callback.onFailure(responseCode, null);
                }
            }

            @Override
            public void handleFailure(int code, String errResponse) {
                callback.onFailure(code, null);
            }
        });
    }

    /**
     * Fetches the profile with getUserProp and merges it into the stored UserInfo. Each field is
     * overwritten only when the server sent a non-empty value, so blank fields never erase known
     * data. The data's flag goes to onSuccess.
     */
    public void refreshUserInfo(final Callback2<Boolean> callback) {
        UserApi baseApi = new UserApi(getUserInfo().loadToken(), getUserInfo().getTokenSecret());
        baseApi.getUserProp(userInfo.getUserName(), new SessionCallback() {
            @Override
            public void handleSuccess(int code, JSONObject response) {
                AntsLog.d("response", (response != null ? response.toString() : "null"));
                int responseCode = response.optInt("code", -1);
                if (responseCode == Response.getSuccessCode()) {
                    UserInfo userInfo = UserManager.getInstance().getUserInfo();
                    JSONObject json = response.optJSONObject("data");
                    String userId = json.optString("userid");
                    if (!TextUtils.isEmpty(userId)) {
                        userInfo.setUserName(userId);
                    }
                    // In China the address is read from the email field, elsewhere from the
                    // account field. In both cases it is stored as the email.
                    if (RegionManager.isChina()) {
                        String account = json.optString("email");
                        if (!TextUtils.isEmpty(account)) {
                            userInfo.setEmail(account);
                        }
                    } else {
                        String account = json.optString("account");
                        if (!TextUtils.isEmpty(account)) {
                            userInfo.setEmail(account);
                        }
                    }
                    String name = json.optString("name");
                    if (!TextUtils.isEmpty(name)) {
                        userInfo.setNickname(name);
                    }
                    String img = json.optString("img");
                    // The icon is replaced only when the new URI points somewhere else. A link
                    // that differs only in scheme or query leaves the stored string unchanged.
                    if (!TextUtils.isEmpty(img) && !isSameUri(img, userInfo.getIcon())) {
                        userInfo.setIcon(img);
                    }
                    String mobile = json.optString("mobile");
                    if (!TextUtils.isEmpty(mobile)) {
                        userInfo.setMobile(mobile);
                    }
                    String birthday = json.optString("birthday");
                    if (!TextUtils.isEmpty(birthday)) {
                        userInfo.setBirthday(birthday);
                    }
                    String firstName = json.optString("first_name");
                    if (!TextUtils.isEmpty(firstName)) {
                        userInfo.setFirstName(firstName);
                    }
                    String lastName = json.optString("last_name");
                    if (!TextUtils.isEmpty(lastName)) {
                        userInfo.setLastName(lastName);
                    }

                    String adEmailPush = json.optString("ademailpush");
                    if (!TextUtils.isEmpty(adEmailPush)) {
                        userInfo.setReceiveEmail(adEmailPush);
                    }
                    // optBoolean yields false when the flag is absent.
                    boolean flag = json.optBoolean("flag");
                    callback.onSuccess(Response.getSuccessCode(), flag);
                } else {
                    callback.onFailure(responseCode, null);
                }
            }

            @Override
            public void handleFailure(int code, String errResponse) {
                callback.onFailure(code, null);
            }
        });
    }

    /**
     * Calls CloudApi.deleteAuth for the current user and maps the body's code to success (with
     * true) or failure. Unlike the other calls, a missing code reads as 0 here rather than -1.
     */
    public void checkUserState(final Callback2<Boolean> callback) {
        CloudApi api = new CloudApi(getUserInfo().loadToken(),getUserInfo().getTokenSecret());
        api.deleteAuth(getUserInfo().getUserName(), new SessionCallback() {
            @Override
            public void handleSuccess(int code, JSONObject response) {
                int dataCode = response.optInt("code");
                if (dataCode == Response.getSuccessCode()) {
                    callback.onSuccess(dataCode, true);
                } else {
                    callback.onFailure(dataCode, null);
                }
            }

            @Override
            public void handleFailure(int code, String errResponse) {
                callback.onFailure(code, null);
            }
        });
    }

    /**
     * Signs in with account and password through a UserApi built without a token, since no session
     * exists yet. On success it remembers the typed account as LAST_USER_ACCOUNT and overwrites
     * every profile field from the data. Absent keys become empty strings, because optString
     * returns an empty string for them.
     */
    public void loginYiAccountByMobileOrEmail(final String account, String password, final Callback2<Boolean> callback) {
        AntsLog.d("UserManager", "user loginYiAccountByMobileOrEmail");
            UserApi baseApi = new UserApi(null, null);
            baseApi.login(account, password, new SessionCallback() {
                @Override
                public void handleSuccess(int code, JSONObject response) {
                    // the response carries the session token, so only its code is logged
                    AntsLog.d("response", (response != null ? "code=" + response.optInt("code", -1) : "null"));
                    int responseCode = response.optInt("code", -1);
                    if (responseCode == Response.getSuccessCode()) {
                        PreferenceManager.getInstance().putString("LAST_USER_ACCOUNT", account);
                        UserInfo userInfo = UserManager.getInstance().getUserInfo();
                        JSONObject json = response.optJSONObject("data");
                        userInfo.setUserName(json.optString("userid"));
                        userInfo.setEmail(json.optString("email"));
                        userInfo.setNickname(json.optString("name"));
                        userInfo.setIcon(json.optString("img"));
                        userInfo.setMobile(json.optString("mobile"));
                        userInfo.setToken(json.optString("token"));
                        userInfo.setTokenSecret(json.optString("token_secret"));
                        userInfo.setBirthday(json.optString("birthday"));
                        userInfo.setFirstName(json.optString("first_name"));
                        userInfo.setLastName(json.optString("last_name"));
                        // The user type is fixed to "20" for this password login, whereas
                        // loginAccount stores the type its caller passes.
                        userInfo.setUserType("20");
                        // Runs after setUserName, so the comparison sees the new user.
                        checkLastUser();
                        boolean flag = json.optBoolean("flag");

                        // Called before the callback, so the baby module is set up by the time the
                        // caller learns of success.
                        initBabyModule();

                        callback.onSuccess(Response.getSuccessCode(), flag);
                    } else {
                        callback.onFailure(responseCode, null);
                    }
                }

                @Override
                public void handleFailure(int code, String errResponse) {
                    callback.onFailure(code, null);
                }
            });
    }

    /**
     * Same flow as loginYiAccountByMobileOrEmail, but over the observable from
     * callback.CloudApi.loginAccount. The email comes from the account field, and register_time is
     * stored through setAlertTime. checkLastUser runs before the user type is set, which is fine
     * because it only reads the user name. Network errors arrive through onSafeFailure with the
     * exception's code.
     */
    public void loginYiAccount(final String account, String password, final Callback2<Boolean> callback) {
        AntsLog.d("UserManager", "user loginYiAccount");
        (com.dorvania.yicamera.callback.CloudApi.loginAccount(account, password)).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                // the response carries the session token, so only its code is logged
                AntsLog.d("response", (response != null ? "code=" + response.optInt("code", -1) : "null"));
                int code = response.optInt("code", -1);
                if (code == Response.getSuccessCode()) {
                    PreferenceManager.getInstance().putString("LAST_USER_ACCOUNT", account);
                    UserInfo userInfo = UserManager.getInstance().getUserInfo();
                    JSONObject json = response.optJSONObject("data");
                    userInfo.setUserName(json.optString("userid"));
                    userInfo.setEmail(json.optString("account"));
                    userInfo.setNickname(json.optString("name"));
                    userInfo.setIcon(json.optString("img"));
                    userInfo.setMobile(json.optString("mobile"));
                    userInfo.setToken(json.optString("token"));
                    userInfo.setTokenSecret(json.optString("token_secret"));
                    userInfo.setBirthday(json.optString("birthday"));
                    userInfo.setFirstName(json.optString("first_name"));
                    userInfo.setLastName(json.optString("last_name"));
                    userInfo.setAlertTime(json.optLong("register_time"));
                    checkLastUser();
                    userInfo.setUserType("20");
                    boolean flag = json.optBoolean("flag");

                    initBabyModule();

                    callback.onSuccess(Response.getSuccessCode(), flag);
                } else {
                    callback.onFailure(code, null);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                callback.onFailure(e.getCode(), null);
            }
        });
    }

    /**
     * Sends the flag to updateUserProfile for the current user. Success passes a null result, so
     * callers must not unbox it.
     */
    public void updateUserFlag(final boolean flag, final Callback2<Boolean> callback) {
        CloudApi cloudApi = new CloudApi(getUserInfo().loadToken(),getUserInfo().getTokenSecret());
        cloudApi.updateUserProfile(userInfo.getUserName(), flag, new SessionCallback() {
            @Override
            public void handleSuccess(int code, JSONObject response) {
                int dataCode = response.optInt("code", -1);
                if (dataCode == Response.getSuccessCode()) {
                    callback.onSuccess(Response.getSuccessCode(), null);
                } else {
                    callback.onFailure(dataCode, null);
                }
            }

            @Override
            public void handleFailure(int code, String errResponse) {
                callback.onFailure(code, null);
            }
        });
    }

    /**
     * 登录
     */
    public void loginAccount(String userType, String xiaomiId, String sign, String nonce, final String token, String timestamp, String appId, final String miMacKey, final String miMacAlgorithm, String deviceId, final Callback2<Boolean> callback) {
        // Third-party sign-in. It passes the signed request parts to BaseApiClient.login and, on
        // success, stores the returned session along with the caller's user type, Xiaomi id, MAC
        // key and algorithm, and access token, which initCloudAccount later hands on.
        AntsLog.d("UserManager", "user loginAccount");
        BaseApiClient baseApi = new BaseApiClient();
        baseApi.login(userType, xiaomiId, sign, nonce, token, timestamp, appId, miMacKey, miMacAlgorithm, deviceId, new SessionCallback() {
            @Override
            public void handleSuccess(int code, JSONObject response) {
                // the response carries the session token, so it is not logged
                AntsLog.d("UserManager","login onYiSuccess, code:" + code);
                int responseCode = response.optInt("code", -1);
                if (responseCode == Response.getSuccessCode()) {
                    JSONObject json = response.optJSONObject("data");
                    String userid = json.optString("userid");
                    String name = json.optString("name");
                    String img = json.optString("img");
                    String yiToken = json.optString("token");
                    String tokenSecret = json.optString("token_secret");
                    String birthday = json.optString("birthday");
                    String firstName = json.optString("first_name");
                    String lastName = json.optString("last_name");

                    UserInfo userInfo = UserManager.getInstance().getUserInfo();
                    userInfo.setUserName(userid);
                    userInfo.setNickname(name);
                    userInfo.setAlertTime(json.optLong("register_time"));
                    userInfo.setIcon(img);
                    userInfo.setToken(yiToken);
                    userInfo.setTokenSecret(tokenSecret);
                    userInfo.setBirthday(birthday);
                    userInfo.setFirstName(firstName);
                    userInfo.setLastName(lastName);
                    userInfo.setUserType(userType);
                    userInfo.setXiaomiId(xiaomiId);
                    userInfo.setMiAccessToken(token);
                    userInfo.setMiMacKey(miMacKey);
                    userInfo.setMiMacAlgorithm(miMacAlgorithm);
                    checkLastUser();
                    boolean flag = json.optBoolean("flag");
                    initBabyModule();
                    // Unlike the password logins, this passes the response code itself to
                    // onSuccess, which here equals the success code.
                    callback.onSuccess(responseCode, flag);

                } else if (responseCode == 30301) {
                        // Each listed code is forwarded unchanged, exactly as the final else
                        // branch does.
                        callback.onFailure(30301, null);
                } else if (responseCode == -10003) {
                    callback.onFailure(-10003, null);
                } else {
                    callback.onFailure(responseCode, null);
                }
            }

            @Override
            public void handleFailure(int code, String errResponse) {
                AntsLog.d("UserManager", "login onYiFailure, code:" + code + ", response:" + errResponse);
                // Only this login forwards the raw error body, in a Bundle under
                // key_error_response, so the caller can read the server's message.
                Bundle bundle = new Bundle();
                bundle.putString("key_error_response", errResponse);
                callback.onFailure(code, bundle);
            }
        });
    }
    /**
     * Initialises the baby camera module with the app component, the Room database, a
     * CameraManagerProxy and the application. Each of the three login methods calls it after a
     * successful login.
     */
    private void initBabyModule() {
        BabyModuleManager.init(
                BaseApplication.getApplication().appComponent,
                AppDataBase.Companion.getInstance(),
                new CameraManagerProxy(),
                BaseApplication.getApplication()
        );
    }


    /**
     * Sends the key, the new password and the old password to updateExtInfo for the current user.
     * Success reports true; any other body code or a transport failure goes to onFailure.
     */
    public void changePassword(String key, String password, String oldPassword, final Callback2<Boolean> callback) {
        UserApi baseApi = new UserApi(getUserInfo().loadToken(),getUserInfo().getTokenSecret());
        baseApi.updateExtInfo(userInfo.getUserName(), key, password, oldPassword, new SessionCallback() {
            @Override
            public void handleSuccess(int code, JSONObject response) {
                int responseCode = response.optInt("code", -1);
                if (responseCode == Response.getSuccessCode()) {
                    callback.onSuccess(Response.getSuccessCode(), true);
                } else {
                    callback.onFailure(responseCode, null);
                }

            }

            @Override
            public void handleFailure(int code, String errResponse) {
                callback.onFailure(code, null);
            }
        });
    }

    /**
     * Resets per-user state so the next account starts empty. This covers region flags, cloud and
     * E911 data, notifications, the profile, the Room tables, the device, alert, image, timelapse,
     * invitation and message stores, the cache directory, HTTP clients and push registration.
     */
    public void logout(final Context context) {
        AntsLog.d("UserManager", "user logout");
        RegionManager.isInitialized = false;
        PreferenceManager.getInstance().putBoolean("SCENE_SETTING_TIP", false);
        CloudManager.INSTANCE.reset();
        PreferenceManager.getInstance().putString("LoginServer", "");
        PreferenceManager.getInstance().putBoolean("ManualChangeServer", false);
        FCMPushManager.newInstance(context).unregister();
        // Restored before the isChina check below, so whether Facebook is logged out depends on
        // the restored login country.
        RegionManager.restoreLoginCountry();
        E911Manager.instance.setE911Info(null);
        E911Manager.instance.setAddressInfoList(new ArrayList<>());
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The outgoing user id is saved before the profile is cleared, because checkLastUser
        // compares the next login against it.
        PreferenceManager.getInstance().putString("LAST_USER_ID", getUserInfo().getUserName());
        getUserInfo().clear();
        // Nulling the field makes the next getUserInfo create a fresh empty profile.
        setUserInfo(null);
        if (!RegionManager.isChina()) {
            FacebookHelper.logoutFacebook(context);
        }
        AppDataBase.getDatabase(context).clearAllTables();

        AlbumManager.getInstance().resetCounts();
        DeviceManager.getDeviceManager().clearDeviceList();
        AlertManager.getInstance().release();
        CloudImageDbManager.getInstance().removeAllCloudImage();
        TimelapsedManager.getInstance().clearCache();
        TimelapsedVideoDbManager.getInstance().clearAll();
        InvitationDbManager.getInstance().clearInvitations();
        MessageDbManager.getInstance().getLoginTable().deleteAll();
        CloudCache.INSTANCE.clear();
        // Deletes the directory returned by FileUtils.getExternalCacheOrInternal together with all
        // its contents.
        File cacheDir = new File(FileUtils.getExternalCacheOrInternal(context));
        FileUtils.deleteRecursively(cacheDir);

        // Drops the HTTP client state that initCloudAccount set up with the old credentials.
        HttpClientFactory.reset();

        AlertManager.reset();
        TimelapsedManager.resetInstance();
        AdAlertManager.clearInstance();
        MiPushHelper.reset();
        MiPushHelper.unregisterMiPush(context);
        // Push is unregistered now and registered again 1000 ms later. new Handler() binds to the
        // calling thread's Looper, so logout must run on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MiPushHelper.registerPush(context);
            }
        }, 1000);
        FaceTagManager.getInstance().reset();
    }

    /**
     * Logs out with the application context, which outlives the finishing activity and is held by
     * the delayed push registration. It then opens the region-specific login screen in a fresh
     * task.
     */
    public void restartLogin(Activity activity, String userAccount) {
        UserManager.getInstance().logout(activity.getApplicationContext());
        Intent intent = null;
        // Checked after logout, so the region is the restored login country.
        if (RegionManager.isChina()) {
            intent = new Intent(activity, LoginPlatformActivity.class);
        } else {
            intent = new Intent(activity, LoginAreaSelectActivity.class);
        }
        // CLEAR_TASK together with NEW_TASK discards the existing back stack, so Back cannot
        // return to screens from the old session.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Carries the account to the login screen under this extra key.
        intent.putExtra("user_account_delete_success", userAccount);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Accepts null, which logout passes; getUserInfo then recreates an empty profile.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

}
