/*
 * Lazily created singleton that wraps three cloud calls for the logged-in user: paging through
 * login session records, and reading or updating a device's online-state push flag. Each call
 * builds a CloudApi from the current user's token and secret, then turns the JSON reply into a
 * success flag, a result code and a typed value for the caller's callback. A reply counts as
 * success only when its code field equals Response.getSuccessCode(). Otherwise the callback gets
 * false with that code, or with the transport status code on failure.
 */
package com.dorvania.yicamera.base;

import com.dorvania.yicamera.api.CloudApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.bean.LoginSessionInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.syvolin.base.http.Response;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationManager2 {
    private static NotificationManager2 instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static NotificationManager2 getInstance() {
        if (instance == null) {
            instance = new NotificationManager2();
        }
        return instance;
    }

    private NotificationManager2() {
    }

    public interface ResultCallback<T> {
        void onResult(boolean success, int resultCode, T t);
    }

    /**
     * Like ResultCallback, but also passes the offset to request the next page from, or -1 when
     * the call failed.
     */
    public interface ListResultCallback<T> {
        void onResult(boolean success, int resultCode, T t, int nextOffset);
    }

    /**
     * Searches login sessions for the device, starting at offset and returning at most limit
     * records; time and milliSecond are passed to the search unchanged. On success the records are
     * parsed, sorted with LoginTimeComparator and delivered with the server's start value as
     * nextOffset.
     */
    public void getLoginInfos(final String deviceId, long time, long milliSecond, int offset, int limit, final ListResultCallback<List<LoginSessionInfo>> callback) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        CloudApi userCloudApi = new CloudApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userCloudApi.searchLoginInfos(userInfo.getUserName(), deviceId, time, milliSecond, offset, limit, new SessionCallback() {

            @Override
            public void handleSuccess(int resultCode, JSONObject jsonObject) {
                // A missing code or start field reads as -1.
                int code = jsonObject.optInt("code", -1);
                int start = jsonObject.optInt("start", -1);
                AntsLog.d("NotificationManager", "getLoginInfos success:" + jsonObject);
                List<LoginSessionInfo> loginInfos = new ArrayList<>();
                if (code == Response.getSuccessCode()) {
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    // A missing data array gives an empty list, which is still reported as
                    // success.
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject loginInfoJson = jsonArray.optJSONObject(i);
                        LoginSessionInfo info = new LoginSessionInfo();
                        info.parseJson(loginInfoJson);
                        loginInfos.add(info);
                    }
                    Collections.sort(loginInfos, new LoginSessionInfo.LoginTimeComparator());
                    // Success passes the transport resultCode, not the JSON code, while the
                    // failure branch passes the JSON code.
                    callback.onResult(true, resultCode, loginInfos, start);
                } else {
                    callback.onResult(false, code, null, -1);
                }
            }

            @Override
            public void handleFailure(int statusCode, String msg) {
                AntsLog.d("NotificationManager", "getLoginInfos failure");
                callback.onResult(false, statusCode, null, -1);
            }

        });
    }

    /**
     * Delivers the device's flag from data.flag, using 1 when the field is absent. A reply without
     * a data object counts as failure even when its code is the success code.
     */
    public void getOnlineStatePush(String deviceId, final ResultCallback<Integer> callback) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        CloudApi userCloudApi = new CloudApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userCloudApi.getOnlineStatePushProp(userInfo.getUserName(), deviceId, new SessionCallback() {

            @Override
            public void handleSuccess(int resultCode, JSONObject jsonObject) {
                int code = jsonObject.optInt("code", -1);
                AntsLog.d("NotificationManager", "getDevOnlineStatePushProp success:" + jsonObject);
                JSONObject data = jsonObject.optJSONObject("data");
                if (code == Response.getSuccessCode() && data != null) {
                    int flag = data.optInt("flag", 1);
                    callback.onResult(true, resultCode, flag);
                } else {
                    callback.onResult(false, code, null);
                }
            }

            @Override
            public void handleFailure(int statusCode, String msg) {
                AntsLog.d("NotificationManager", "getDevOnlineStatePushProp onYiFailure:" + msg);
                callback.onResult(false, statusCode, null);
            }

        });
    }

    /**
     * Sends the new flag. Success carries no value, so callers get null either way and check only
     * the flag and code.
     */
    public void setOnlineStatePush(String deviceId, int flag, final ResultCallback<Integer> callback) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        CloudApi userCloudApi = new CloudApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userCloudApi.updateOnlineStatePushFlag(userInfo.getUserName(), deviceId, flag, new SessionCallback() {

            @Override
            public void handleSuccess(int resultCode, JSONObject jsonObject) {
                int code = jsonObject.optInt("code", -1);
                AntsLog.d("NotificationManager", "setDevOnlineStatePushProp success:" + jsonObject);
                if (code == Response.getSuccessCode()) {
                    callback.onResult(true, resultCode, null);
                } else {
                    callback.onResult(false, code, null);
                }
            }

            @Override
            public void handleFailure(int statusCode, String msg) {
                AntsLog.d("NotificationManager", "setDevOnlineStatePushProp onYiFailure:" + msg);
                callback.onResult(false, statusCode, null);
            }

        });
    }
}
