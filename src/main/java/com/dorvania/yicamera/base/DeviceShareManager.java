/*
 * Wraps the cloud requests behind device sharing: inviting, accepting, listing, renaming friends,
 * changing permissions and revoking. Each request method reads the current user's token, secret
 * and user name from UserManager, builds a fresh CloudApi or UserApi, and turns the asynchronous
 * SessionCallback reply into a single callback result. A transport failure passes its own code
 * straight through. A reply counts as success only when the body's "code" field equals
 * Response.getSuccessCode(), and list replies also need a "data" array. One lazily created
 * instance is shared by all callers.
 */
package com.dorvania.yicamera.base;

import com.dorvania.yicamera.api.CloudApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareDetail;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareSearchUserInfo;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInviter;
import com.dorvania.yicamera.bean.deviceshare.ShareLinkInfo;
import com.dorvania.yicamera.bean.deviceshare.SharedUserInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.http.Response;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceShareManager {

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static DeviceShareManager getInstance() {
        if (instance == null) {
            instance = new DeviceShareManager();
        }
        return instance;
    }

    /**
     * Accepts or declines the invitation identified by uuid, depending on the accept flag, through
     * CloudApi. On success the result value is always true; on any failure it is null.
     */
    public void acceptDeviceShareInvitation(String uuid, boolean accept, final ResultCallback<Boolean> callback) {
        AntsLog.d("DeviceShareManager", " acceptDeviceShareInvitation");
        // UserManager must already hold a user, because the returned UserInfo is dereferenced at
        // once. Its token pair signs the request and its user name identifies the caller.
        UserInfo user = UserManager.getInstance().getUserInfo();
        CloudApi cloudApi = new CloudApi(user.loadToken(), user.getTokenSecret());
        cloudApi.acceptDeviceShare(user.getUserName(), accept, uuid, new SessionCallback() {
            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "acceptDeviceShareInvitation fail:" + message);
                // Transport-level failure, so status here carries the network layer's code, not a
                // body code.
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "acceptDeviceShareInvitation success:" + jsonObject);
                // The body's own code decides the outcome, and a body without a "code" field reads
                // as -1. Example: the transport succeeds but the body code differs from the
                // success code, giving onResult(false, thatCode, null).
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    callback.onResult(true, status, true);
                } else {
                    callback.onResult(false, status, null);
                }
            }
        });
    }

    /**
     * 扫描二维码接受设备分享
     *
     * @param uuid
     * @param callback
     */
    public void acceptDeviceShareInvitationQRCode(String uuid, final ResultCallback<Boolean> callback) {
        // Follows the same outcome rules as acceptDeviceShareInvitation, but goes through UserApi
        // and passes no accept flag.
        AntsLog.d("DeviceShareManager", " acceptDeviceShareInvitationQRCode");
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        UserApi userApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userApi.acceptDeviceShare(userInfo.getUserName(), uuid, new SessionCallback() {

            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "acceptDeviceShareInvitationQRCode fail:" + message);
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "acceptDeviceShareInvitationQRCode success:" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    callback.onResult(true, status, true);
                } else {
                    callback.onResult(false, status, null);
                }
            }
        });
    }

    /**
     * Sets the nickname for anotherUserId by sending it with CloudApi addFriend; success yields
     * true.
     */
    public void alterDeviceShareFriendNickname(String anotherUserId, String nickname, final ResultCallback<Boolean> callback) {
        UserInfo user = UserManager.getInstance().getUserInfo();
        CloudApi cloudApi = new CloudApi(user.loadToken(), user.getTokenSecret());
        cloudApi.addFriend(user.getUserName(), anotherUserId, nickname, new SessionCallback() {
            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "alterDeviceShareFriendNickname fail:" + message);
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "alterDeviceShareFriendNickname success:" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    callback.onResult(true, status, true);
                } else {
                    callback.onResult(false, status, null);
                }
            }
        });
    }

    /**
     * Forwards the permission string for anotherUserId on deviceUid to setSharedAccessRight as
     * given; success yields true.
     */
    public void alterDeviceSharePermission(String anotherUserId, String deviceUid, String permission, final ResultCallback<Boolean> callback) {
        AntsLog.d("DeviceShareManager", " alterDeviceSharePermission");
        UserInfo user = UserManager.getInstance().getUserInfo();
        CloudApi cloudApi = new CloudApi(user.loadToken(), user.getTokenSecret());
        cloudApi.setSharedAccessRight(user.getUserName(), deviceUid, anotherUserId, permission, new SessionCallback() {
            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "alterDeviceSharePermission fail:" + message);
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "alterDeviceSharePermission success:" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    callback.onResult(true, status, true);
                } else {
                    callback.onResult(false, status, null);
                }
            }
        });
    }

    /**
     * Fetches the share details of deviceUid and maps each element of "data" into a
     * DeviceShareDetail, keeping the server's order.
     */
    public void getDeviceShareDetails(String deviceUid, final ResultCallback<List<DeviceShareDetail>> callback) {
        AntsLog.d("DeviceShareManager", " getDeviceShareDetails");
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        UserApi userApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userApi.getSharedDetails(userInfo.getUserName(), deviceUid, new SessionCallback() {

            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "getDeviceShareDetails fail:" + message);
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "getDeviceShareDetails success:" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    JSONArray array = jsonObject.optJSONArray("data");
                    // A missing or non-array "data" counts as failure, while an empty array gives
                    // success with an empty list.
                    if (array != null) {
                        List<DeviceShareDetail> users = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // optJSONObject returns null for an element that is not an object, and
                            // that null is handed to fromJson as is.
                            JSONObject json = array.optJSONObject(i);
                            DeviceShareDetail deviceShareDetail = DeviceShareDetail.fromJson(json);
                            users.add(deviceShareDetail);
                        }
                        callback.onResult(true, status, users);
                    } else {
                        callback.onResult(false, status, null);
                    }
                } else {
                    callback.onResult(false, status, null);
                }
            }
        });
    }

    /**
     * Lists sharing friends, sorted before delivery; this method's failure branch only forwards
     * the code without logging.
     */
    public void getDeviceShareFriends(final ResultCallback<List<SharedUserInfo>> callback) {
        UserInfo user = UserManager.getInstance().getUserInfo();
        CloudApi cloudApi = new CloudApi(user.loadToken(), user.getTokenSecret());
        cloudApi.getFriends(user.getUserName(), new SessionCallback() {
            @Override
            public void handleFailure(int code, String message) {
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "getDeviceShareFriends success:" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    JSONArray array = jsonObject.optJSONArray("data");
                    if (array != null) {
                        List<SharedUserInfo> users = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject sharedUserJson = array.optJSONObject(i);
                            SharedUserInfo user = SharedUserInfo.fromJson(sharedUserJson);
                            users.add(user);
                        }
                        // Sorts in place with SharedUserInfo.TimeComparator, so callers get the
                        // comparator's order rather than the server's.
                        Collections.sort(users, new SharedUserInfo.TimeComparator());
                        callback.onResult(true, status, users);
                    } else {
                        callback.onResult(false, status, null);
                    }
                } else {
                    callback.onResult(false, status, null);
                }
            }
        });
    }

    /**
     * Lists invitations received by the current user, sorted with
     * InvitationInfoInvitee.InviteeComparator.
     */
    public void getDeviceShareInvitationsByInvitee(final ResultCallback<List<InvitationInfoInvitee>> callback) {
        AntsLog.d("DeviceShareManager", " getDeviceShareInvitationsByInvitee");
        UserInfo user = UserManager.getInstance().getUserInfo();
        CloudApi cloudApi = new CloudApi(user.loadToken(), user.getTokenSecret());
        cloudApi.getShareInvitees(user.getUserName(), new SessionCallback() {
            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "getDeviceShareInvitationsByInvitee fail:" + message);
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int status, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "getDeviceShareInvitationsByInvitee success:" + jsonObject);
                int code = jsonObject.optInt("code", -1);
                if (code == Response.getSuccessCode()) {
                    JSONArray array = jsonObject.optJSONArray("data");
                    if (array != null) {
                        List<InvitationInfoInvitee> results = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.optJSONObject(i);
                            InvitationInfoInvitee invitation = InvitationInfoInvitee.fromJson(json);
                            results.add(invitation);
                        }
                        Collections.sort(results, new InvitationInfoInvitee.InviteeComparator());
                        callback.onResult(true, code, results);
                    } else {
                        callback.onResult(false, code, null);
                    }
                } else {
                    callback.onResult(false, code, null);
                }
            }
        });
    }

    /**
     * Lists invitations the current user sent for deviceUid; the results keep the server's order
     * with no sort.
     */
    public void getDeviceShareInvitationsByInviter(String deviceUid, final ResultCallback<List<InvitationInfoInviter>> callback) {
        AntsLog.d("DeviceShareManager", " getDeviceShareInvitationsByInviter");
        UserInfo user = UserManager.getInstance().getUserInfo();
        CloudApi cloudApi = new CloudApi(user.loadToken(), user.getTokenSecret());
        cloudApi.getShareInvitors(user.getUserName(), deviceUid, new SessionCallback() {
            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "getDeviceShareInvitationsByInviter fail:" + message);
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int status, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "getDeviceShareInvitationsByInviter success:" + jsonObject);
                int code = jsonObject.optInt("code", -1);
                if (code == Response.getSuccessCode()) {
                    JSONArray array = jsonObject.optJSONArray("data");
                    if (array != null) {
                        List<InvitationInfoInviter> results = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.optJSONObject(i);
                            InvitationInfoInviter invitation = InvitationInfoInviter.fromJson(json);
                            results.add(invitation);
                        }
                        callback.onResult(true, code, results);
                    } else {
                        callback.onResult(false, code, null);
                    }
                } else {
                    callback.onResult(false, code, null);
                }
            }
        });
    }

    /**
     * Removes the invitation by sending its uuid with CloudApi acceptInvitation; success yields
     * true.
     */
    public void removeDeviceShareInvitation(String uuid, final ResultCallback<Boolean> callback) {
        AntsLog.d("DeviceShareManager", " removeDeviceShareInvitation");
        UserInfo user = UserManager.getInstance().getUserInfo();
        CloudApi cloudApi = new CloudApi(user.loadToken(), user.getTokenSecret());
        cloudApi.acceptInvitation(user.getUserName(), uuid, new SessionCallback() {
            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "removeDeviceShareInvitation fail:" + message);
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "removeDeviceShareInvitation success:" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    callback.onResult(true, status, true);
                } else {
                    callback.onResult(false, status, null);
                }
            }
        });
    }

    /**
     * Revokes the share of deviceUid from anotherUserId by sending UserApi queryInviterDevice; no
     * local device data is touched here.
     */
    public void revokeDeviceShare(String anotherUserId, String deviceUid, final ResultCallback<Boolean> callback) {
        UserInfo user = UserManager.getInstance().getUserInfo();
        UserApi userApi = new UserApi(user.loadToken(), user.getTokenSecret());
        userApi.queryInviterDevice(user.getUserName(), anotherUserId, deviceUid, new SessionCallback() {
            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "revokeDeviceShare fail:" + message);
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "revokeDeviceShare success:" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    callback.onResult(true, status, true);
                } else {
                    callback.onResult(false, status, null);
                }
            }
        });
    }

    /**
     * Lets the invitee drop a device shared with them, through UserApi getInviteeDevice.
     */
    public void revokeDeviceShareByInvitee(String deviceUid, final ResultCallback<Boolean> callback) {
        UserInfo user = UserManager.getInstance().getUserInfo();
        UserApi cloudApi = new UserApi(user.loadToken(), user.getTokenSecret());
        cloudApi.getInviteeDevice(user.getUserName(), deviceUid, new SessionCallback() {
            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "revokeDeviceShareByInvitee success:" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    // Runs only after the server confirms, and before the callback, so the local
                    // removal call has already returned by the time the caller is told.
                    DeviceManager.getDeviceManager().removeDeviceByUid(deviceUid);
                    callback.onResult(true, status, true);
                } else {
                    callback.onResult(false, status, null);
                }
            }

            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "revokeDeviceShareByInvitee fail:" + message);
                callback.onResult(false, code, null);
            }
        });
    }

    /**
     * 搜索用户信息
     *
     * @param type
     */
    public void searchUserInfo(String type, String userId, String phoneNumber, Callback2<DeviceShareSearchUserInfo> callback) {
        // Reports through Callback2 instead of ResultCallback, with type, userId and phoneNumber
        // forwarded to searchUsers as given. onSuccess fires only for a success code together with
        // a non-null fromJson result; every other path calls onFailure with a null value.
        AntsLog.d("DeviceShareManager", "searchUserInfo");
        UserInfo user = UserManager.getInstance().getUserInfo();
        CloudApi cloudApi = new CloudApi(user.loadToken(),user.getTokenSecret());
        cloudApi.searchUsers(user.getUserName(), type, userId, phoneNumber, new SessionCallback() {
            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "searchUserInfo onYiFailure response=" + message);
                callback.onFailure(code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "searchUserInfo onYiSuccess response=" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    // optJSONObject gives null when "data" is missing or not an object, so the
                    // result of fromJson is null-checked before use.
                    DeviceShareSearchUserInfo searchUserInfo = DeviceShareSearchUserInfo.fromJson(jsonObject.optJSONObject("data"));
                    if (searchUserInfo != null) {
                        callback.onSuccess(status, searchUserInfo);
                    } else {
                        callback.onFailure(status, null);
                    }
                } else {
                    callback.onFailure(status, null);
                }
            }
        });
    }

    /**
     * @param mobile         接受设备分享的用户手机号码
     * @param invitationType 邀请方式
     */
    public void sendDeviceShareMessage(String deviceUid, String mobile, String src, int invitationType, String mode, final ResultCallback<ShareLinkInfo> callback) {
        // Sends an invitation for deviceUid to mobile with src, invitationType and mode, and
        // delivers the ShareLinkInfo parsed from "data".
        AntsLog.d("DeviceShareManager", "sendDeviceShareMessage");
        UserInfo user = UserManager.getInstance().getUserInfo();
        CloudApi cloudApi = new CloudApi(user.loadToken(), user.getTokenSecret());
        AntsLog.d("DeviceShareManager", "sendDeviceShareMessage user.getUserAccount()=" + user.getUserName());
        cloudApi.inviteDeviceShare(user.getUserName(), deviceUid, mobile, src, invitationType, mode, new SessionCallback() {



            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "sendDeviceShareMessage onYiFailure response=" + message);
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "sendDeviceShareMessage onYiSuccess response=" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    ShareLinkInfo shareLinkInfo = ShareLinkInfo.fromJson(jsonObject.optJSONObject("data"));
                    // If fromJson returns null, the call still fails, even though status equals
                    // the success code, giving onResult(false, successCode, null).
                    if (shareLinkInfo != null) {
                        callback.onResult(true, status, shareLinkInfo);
                    } else {
                        callback.onResult(false, status, null);
                    }
                } else {
                    callback.onResult(false, status, null);
                }

            }
        });
    }

    /**
     * Sends CloudApi getShareRecord for uuid; success yields true.
     */
    public void uploadVisitRecordByInvitee(String uuid, final ResultCallback<Boolean> callback) {
        AntsLog.d("DeviceShareManager", " uploadVisitRecordByInvitee");
        UserInfo user = UserManager.getInstance().getUserInfo();
        CloudApi cloudApi = new CloudApi(user.loadToken(), user.getTokenSecret());
        cloudApi.getShareRecord(user.getUserName(), uuid, new SessionCallback() {


            @Override
            public void handleFailure(int code, String message) {
                AntsLog.d("DeviceShareManager", "uploadVisitRecordByInvitee fail:" + message);
                callback.onResult(false, code, null);
            }

            @Override
            public void handleSuccess(int code, JSONObject jsonObject) {
                AntsLog.d("DeviceShareManager", "uploadVisitRecordByInvitee success:" + jsonObject);
                int status = jsonObject.optInt("code", -1);
                if (status == Response.getSuccessCode()) {
                    callback.onResult(true, status, true);
                } else {
                    callback.onResult(false, status, null);
                }
            }
        });
    }

    /**
     * Holds the instance created by getInstance; it stays null until the first call.
     */
    private static DeviceShareManager instance;

    /**
     * Common reply shape: a success flag, a status that is either the transport code or the body's
     * "code" field, and a result that is null whenever success is false.
     */
    public interface ResultCallback<T> {
        void onResult(boolean success, int status, T result);
    }
}
