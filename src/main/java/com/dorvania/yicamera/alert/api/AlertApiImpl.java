/*
 * Implements CloudApi by turning each call into a request on the static helpers of
 * com.dorvania.yicamera.callback.CloudApi, except queryAlerts, which uses an instance of
 * com.dorvania.yicamera.api.CloudApi. Where a helper takes them, the account and token held in the
 * public fields are passed along. Most methods subscribe with a SafeObserver and translate the
 * JSON reply: a code equal to Response.getSuccessCode() usually leads to listener.onSuccess with a
 * parsed bean, other codes to onFailure, and transport errors to onFailure with a message in a
 * Bundle under key_error_response. uploadAlerts, fetchAlerts and refreshAlert instead return
 * RxJava streams that swap errors for an empty JSONObject, so subscribers get a fallback value
 * rather than an error. Alert uploads are split into requests of at most 20 entries, and query
 * replies become AlertInfo beans whose category comes from type, sub type and the presence of
 * media URLs.
 */
package com.dorvania.yicamera.alert.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.BindKeyInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.OnvifInfo;
import com.dorvania.yicamera.bean.StringPairInfo;
import com.dorvania.yicamera.bean.TripleStringInfo;
import com.dorvania.yicamera.bean.VideoBackupInfo;
import com.dorvania.yicamera.bean.WarnMode;
import com.dorvania.yicamera.util.CommonUtils;
import com.dorvania.yicamera.util.HmacSha1Util;
import com.syvolin.base.http.Response;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.log.AntsLog;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state is the two public credential fields. They are read when each request is built, so
 * reassigning them affects only requests started afterwards.
 */
public class AlertApiImpl implements CloudApi {
    public String account;
    public String token;

    /**
     * Besides storing the credentials, this calls HttpClientFactory.registerYiHeaders(context) on
     * every construction. Nothing here checks the arguments for null.
     */
    public AlertApiImpl(Context context, String account, String accessToken) {
        this.account = account;
        this.token = accessToken;
        HttpClientFactory.registerYiHeaders(context);
    }

    // Sends at most 20 alerts per request, then goes on with the rest of the list.
    private void uploadAlertsInBatches(final String userId, final List<Alert> deletedAlerts, final int leftRetry, final Callback2<Boolean> listener) {
        // This takes the smaller of the list size and 20. With 45 alerts, the first call sends 20,
        // the second the next 20 and the third 5. lastBatch is true only on that third call,
        // because 5 equals the size of the remaining list. An empty list gives size 0 and
        // lastBatch true, so a request with an empty JSON array is still sent.
        int size = deletedAlerts.size() < 20 ? deletedAlerts.size() : 20;
        final boolean lastBatch = size == deletedAlerts.size();
        // subList returns a view backed by the caller's list, so that list must not be
        // structurally changed while batches are pending. Each recursive call takes a view of the
        // previous view.
        final List<Alert> sublist = deletedAlerts.subList(0, size);
        // A final copy of size is kept so the anonymous observer can use it as the start offset of
        // the remaining list.
        final int sent = size;
        JSONArray array = new JSONArray();
        for (Alert item : sublist) {
            JSONObject alertJson = new JSONObject();
            // A JSONException here only drops this one alert from the batch. The request is still
            // sent with the others.
            try {
                alertJson.accumulate("uid", item.getDeviceUid());
                alertJson.accumulate("time", item.getTime());
                array.put(alertJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The userId goes in the first argument, with the stored account and token at the end. The
        // JSON array is sent as a single string.
        com.dorvania.yicamera.callback.CloudApi.deleteAlertEvents(userId, array.toString(), account, token).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                int code = response.optInt("code");
                // Only the success code moves the chain on. Each later batch is started from
                // inside this callback, so batches run strictly one after another and never
                // overlap.
                if (code == Response.getSuccessCode()) {
                    if (lastBatch) {
                        listener.onSuccess(Response.getSuccessCode(), true);
                    } else {
                        // Each new batch starts with a fresh retry budget of 1, whatever budget
                        // the previous batch had left.
                        uploadAlertsInBatches(userId, deletedAlerts.subList(sent, deletedAlerts.size()), 1, listener);
                    }
                } else {
                    // A non-success code ends the whole upload at once with a null bundle and no
                    // retry. Batches already accepted by the server stay accepted, because nothing
                    // here reverses them.
                    listener.onFailure(code, null);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                // A transport failure resends the same batch from the same list view. With the
                // starting budget of 1, each batch is tried at most twice before failWithError
                // reports the last error.
                if (leftRetry > 0) {
                    uploadAlertsInBatches(userId, deletedAlerts, leftRetry - 1, listener);
                } else {
                    failWithError(e, listener);
                }
            }
        });
    }

    /**
     * This is the shared transport-error path. The exception's message goes into a Bundle under
     * key_error_response, and its code becomes the failure code. Taking a raw Callback2 lets
     * listeners of every result type use it.
     */
    private void failWithError(OkHttpException e, Callback2 listener) {
        Bundle result = new Bundle();
        result.putString("key_error_response", e.getMsg());
        listener.onFailure(e.getCode(), result);
    }

    /**
     * Builds one AlertInfo per array element, its did the camera that the element names. A null
     * array yields an empty list. Every result starts unread, with pic, video and sync state all 0.
     */
    private List<AlertInfo> parseAlertInfos(JSONArray array) {
        List<AlertInfo> alerts = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                AlertInfo alertInfo = new AlertInfo();
                // optJSONObject returns null for an element that is not a JSON object, and the
                // next line would then throw. Every element is therefore expected to be an object.
                JSONObject item = array.optJSONObject(i);
                // did and uid are both read from the same uid field, so they hold the same string
                // on every parsed alert.
                alertInfo.did = item.optString("uid");
                alertInfo.uid = item.optString("uid");
                alertInfo.time = item.optLong("time");
                alertInfo.yiType = item.optInt("type");
                alertInfo.yiSubType = item.optInt("sub_type");
                // optString turns a missing field into an empty string. The equals("") checks
                // below rely on that to tell alerts with media apart from those without.
                alertInfo.imageUrl = item.optString("pic_urls");
                alertInfo.videoUrl = item.optString("video_urls");
                // The pic_pwd and video_pwd fields are stored unchanged in secondaryImageUrl and
                // remark.
                alertInfo.secondaryImageUrl = item.optString("pic_pwd");
                alertInfo.remark = item.optString("video_pwd");
                // pushEnabled is true when category is 0 or absent, because optInt falls back to
                // 0.
                alertInfo.pushEnabled = item.optInt("category") == 0;
                alertInfo.alertId = item.optString("id");
                // Category stays 0 for every type and sub-type pair that the branches below do not
                // match.
                alertInfo.category = 0;
                // For type 0, each listed sub type maps to a pair of categories: the first when
                // video_urls is empty, the second when it is present. For example, sub type 3
                // gives 5 without a video URL and 6 with one.
                if (alertInfo.yiType == 0) {
                    switch (alertInfo.yiSubType) {
                        case 1:
                            alertInfo.category = alertInfo.videoUrl.equals("") ? 1 : 2;
                            break;
                        case 2:
                            alertInfo.category = alertInfo.videoUrl.equals("") ? 3 : 4;
                            break;
                        case 3:
                            alertInfo.category = alertInfo.videoUrl.equals("") ? 5 : 6;
                            break;
                        case 4:
                            alertInfo.category = alertInfo.videoUrl.equals("") ? 9 : 10;
                            break;
                        case 5:
                            alertInfo.category = alertInfo.videoUrl.equals("") ? 11 : 12;
                            break;
                        case 6:
                            alertInfo.category = alertInfo.videoUrl.equals("") ? 21 : 22;
                            break;
                        case 7:
                            alertInfo.category = alertInfo.videoUrl.equals("") ? 23 : 24;
                            // Only sub type 7 also copies the message field into the bean.
                            alertInfo.message = item.optString("message");
                            break;
                    }
                } else if (alertInfo.yiType == 1) {
                    // type 1 keeps alert type 0
                } else if (alertInfo.yiType == 2) {
                    switch (alertInfo.yiSubType) {
                        case 1:
                            alertInfo.category = alertInfo.videoUrl.equals("") ? 7 : 8;
                            break;
                        case 3:
                            // This case tests the image URL, not the video URL, and the order is
                            // reversed. An empty pic_urls gives 14 and a present one gives 13.
                            alertInfo.category = alertInfo.imageUrl.equals("") ? 14 : 13;
                            break;
                        case 4:
                            alertInfo.category = alertInfo.videoUrl.equals("") ? 15 : 16;
                            break;
                    }

                } else if (alertInfo.yiType == 3) {
                    // Type 3 with any sub type other than 1 keeps category 0.
                    if (alertInfo.yiSubType == 1) {
                        alertInfo.category = 101;
                    }
                } else if (alertInfo.yiType == 0x200) {
                    // Sub types 0x201, 0x202 and 0x301 map to 17, 18 and 20. Any other sub type of
                    // 0x200 keeps category 0.
                    switch (alertInfo.yiSubType) {
                        case 0x201:
                            alertInfo.category = 17;
                            break;
                        case 0x202:
                            alertInfo.category = 18;
                            break;
                        case 0x301:
                            alertInfo.category = 20;
                            break;
                    }
                } else if (alertInfo.yiType == 0x100) {
                    // Every sub type of 0x100 gives 20, without looking at yiSubType.
                    alertInfo.category = 20;
                } else if (alertInfo.yiType == 0x400) {
                    // Unlike type 0x200, an unmatched sub type here still gets a category: 0x401
                    // gives 19 and everything else gives 20.
                    if (alertInfo.yiSubType == 0x401)
                        alertInfo.category = 19;
                    else
                        alertInfo.category = 20;
                }

                alertInfo.picState = 0;
                alertInfo.videoState = 0;
                alertInfo.read = false;
                // Both fields get the same value, the parse moment plus 9 minutes (9 * 60 * 1000 =
                // 540000 ms). Parsing at 1,000,000 ms gives 1,540,000. The value comes from the
                // device clock at parse time, not from the alert's own time.
                alertInfo.durationMillis = alertInfo.lastPushTime = System.currentTimeMillis() + 9 * 60 * 1000;
                alertInfo.pushStatus = 0;
                // The tag joins category, uid and time with underscores. Category 6, uid "abc" and
                // time 1700 give "6_abc_1700", so two alerts with equal category, uid and time
                // share a tag.
                alertInfo.alertTag = new StringBuilder().append(alertInfo.category).append("_").append(alertInfo.uid).append("_").append(alertInfo.time).toString();
                alerts.add(alertInfo);
            }
        }
        return alerts;
    }

    /**
     * Only the first 20 entries of the list, or fewer, are sent, in one request. The deviceUid is
     * placed in the same argument position where uploadAlertsInBatches puts its user id.
     */
    public Single<Boolean> uploadAlerts(final String deviceUid, final List<Alert> deletedAlerts) {
        int size = deletedAlerts.size() < 20 ? deletedAlerts.size() : 20;
        final List<Alert> sublist = deletedAlerts.subList(0, size);
        JSONArray array = new JSONArray();
        for (Alert item : sublist) {
            JSONObject alertJson = new JSONObject();
            try {
                alertJson.accumulate("uid", item.getDeviceUid());
                alertJson.accumulate("time", item.getTime());
                array.put(alertJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // retry(3L) resubscribes up to three times after an error, so there are up to four
        // attempts. If all fail, onErrorReturnItem substitutes an empty JSONObject. Its missing
        // code reads as 0, so the result is false unless the success code is 0. The Single never
        // signals the network error itself.
        return Single.fromObservable(com.dorvania.yicamera.callback.CloudApi.deleteAlertEvents(deviceUid, array.toString(), account, token).retry(3L).onErrorReturnItem(new JSONObject()).map(new Function<JSONObject, Boolean>() {
            @Override
            public Boolean apply(JSONObject jsonObject) throws Exception {
                int code = jsonObject.optInt("code");
                if (code == Response.getSuccessCode()) {
                    return true;
                } else {
                    return false;
                }
            }
        }));
    }

    /**
     * Query errors are logged and replaced by an empty JSONObject. Because that object has no
     * code, the result is an empty list unless the success code is 0, so subscribers cannot tell a
     * failure from having no alerts.
     */
    public Observable<List<Alert>> fetchAlerts(final String deviceUid, long start, long end, int limit, int maxCount) {
        // The fifth argument is fixed at true here and in the other queryAlertList calls. start,
        // end, limit and maxCount pass through as received.
        return com.dorvania.yicamera.callback.CloudApi.queryAlertList(deviceUid, start, end, limit, true, maxCount, account, token)
                .onErrorReturn(new Function<Throwable, JSONObject>() {
                    @Override
                    public JSONObject apply(Throwable throwable) throws Exception {
                        AntsLog.e("YiHttpClientApiImpl", "get alert list error: " + throwable.getMessage());
                        throwable.printStackTrace();
                        return new JSONObject();
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(new Function<JSONObject, List<Alert>>() {
                    @Override
                    public List<Alert> apply(JSONObject response) throws Exception {
                        if (response == null) {
                            return new ArrayList<Alert>();
                        }
                        int code = response.optInt("code");
                        if (code == Response.getSuccessCode()) {
                            JSONArray array = response.optJSONArray("data");
                            // Parsing is delegated to Alert.parseAlerts with the requested
                            // deviceUid. A missing data array is passed on as null.
                            return Alert.parseAlerts(deviceUid, array);
                        } else {
                            AntsLog.e("YiHttpClientApiImpl", "get alert list error: " + code);
                            return new ArrayList<Alert>();
                        }
                    }
                });
    }

    /**
     * This queries a window from 5 seconds before to 5 seconds after the alert's time, converted
     * from milliseconds to seconds by integer division, with a limit of 100. An alert at 1,234,567
     * ms gives the range 1229 to 1239. target.getUserId() is passed where fetchAlerts passes a
     * device uid.
     */
    public Observable<Alert> refreshAlert(final Alert target, int maxCount) {
        return com.dorvania.yicamera.callback.CloudApi.queryAlertList(target.getUserId(), (target.getTime() - 5000) / 1000, (target.getTime() + 5000) / 1000, 100, true, maxCount, account, token)
                .onErrorReturn(new Function<Throwable, JSONObject>() {
                    @Override
                    public JSONObject apply(Throwable throwable) throws Exception {
                        AntsLog.e("YiHttpClientApiImpl", "get alert list error: " + throwable.getMessage());
                        throwable.printStackTrace();
                        return new JSONObject();
                    }
                }).map(new Function<JSONObject, Alert>() {
                    @Override
                    public Alert apply(JSONObject response) throws Exception {
                        if (response == null) {
                            return target;
                        }
                        int code = response.optInt("code");
                        if (code == Response.getSuccessCode()) {
                            try {
                                JSONArray array = response.optJSONArray("data");
                                List<Alert> alerts = Alert.parseAlerts(target.getUserId(), array);
                                for (Alert alert : alerts) {
                                    // A match needs both the same device uid and exactly the same
                                    // millisecond time. The first match in the list wins.
                                    if (alert.getDeviceUid().equals(target.getDeviceUid()) && alert.getTime() == target.getTime()) {
                                        return alert;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AntsLog.e("YiHttpClientApiImpl", "update alert failed : " + e.getMessage());
                                return target;
                            }
                        } else {
                            AntsLog.e("YiHttpClientApiImpl", "get alert list error: " + code);
                        }
                        return target;
                    }
                });
    }

    @Override
    public void queryAlerts(final String deviceUid, final long start, final long end, int number, final Callback2<List<AlertInfo>> listener) {
        // The reply is handled through a SessionCallback rather than a SafeObserver. Success and
        // failure are mapped the same way as in queryAlertsByPage, and the AlertInfo list comes
        // from parseAlertInfos.
        SessionCallback callback = new SessionCallback() {
            @Override
            public void handleSuccess(int responseCode, JSONObject response) {
                int code = response.optInt("code");
                if (code == Response.getSuccessCode()) {
                    JSONArray array = response.optJSONArray("data");
                    List<AlertInfo> alerts = parseAlertInfos(array);
                    listener.onSuccess(Response.getSuccessCode(), alerts);
                } else {
                    listener.onFailure(code, null);
                }
            }

            @Override
            public void handleFailure(int code, String errorMsg) {
                // The session layer's message is put under the same key that failWithError uses,
                // so listeners read errors the same way on both paths.
                Bundle result = new Bundle();
                result.putString("key_error_response", errorMsg);
                listener.onFailure(code, result);
            }
        };
        // A new api-package CloudApi is created on every call with the current credentials. start,
        // end and number go to getDeleteAlertList as given.
        new com.dorvania.yicamera.api.CloudApi(account, token).getDeleteAlertList(deviceUid, start, end, number, callback);
    }

    @Override
    public void queryAlertsByPage(final String deviceUid, long start, long end, int limit, final Callback2<List<AlertInfo>> listener) {
        // maxCount is fixed at 10 here, whatever limit the caller passes. The reply is parsed into
        // AlertInfo beans just as in queryAlerts.
        com.dorvania.yicamera.callback.CloudApi.queryAlertList(deviceUid, start, end, limit, true, 10, account, token).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == Response.getSuccessCode()) {
                    JSONArray array = response.optJSONArray("data");
                    List<AlertInfo> alerts = parseAlertInfos(array);
                    listener.onSuccess(Response.getSuccessCode(), alerts);
                } else {
                    listener.onFailure(code, null);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void updateSetting(String uid, String tzSelectValue, OnvifInfo onvifInfo, final Callback2<Boolean> listener) {
        // The tzSelectValue and the OnvifInfo are sent together in one request with the stored
        // credentials.
        com.dorvania.yicamera.callback.CloudApi.setOnvifState(uid, tzSelectValue, onvifInfo, account, token).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.E("set result = " + response.toString());
                // Any reply that arrives counts as success, without its code being checked. Only a
                // transport failure reaches onFailure.
                listener.onSuccess(Response.getSuccessCode(), null);
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void deleteAlerts(String uid, final Callback2<Void> listener) {
        // updateDeviceState receives only the uid, so the stored account and token are not passed
        // to it.
        com.dorvania.yicamera.callback.CloudApi.updateDeviceState(uid).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.d("YiHttpClientApiImpl", " closeAlerm: " + response);
                int code = response.optInt("code");
                if (code == Response.getSuccessCode()) {
                    listener.onSuccess(code, null);
                } else {
                    // The error bundle carries the whole reply as text, prefixed with "result = ".
                    Bundle result = new Bundle();
                    result.putString("key_error_response", "result = " + response.toString());
                    listener.onFailure(code, result);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                // A transport failure reports the fixed text "data == null" rather than the
                // exception's message, while still passing the exception's code.
                Bundle result = new Bundle();
                result.putString("key_error_response", "data == null");
                listener.onFailure(e.getCode(), result);
            }
        });
    }

    @Override
    public void fetchString(String uid, String path, final Callback2<String> listener) {
        // This always reports failure with code -10002 at once, on the caller's thread, without
        // making any request.
        listener.onFailure(-10002, null);
    }

    @Override
    public void bindAccount(String uid, String nonce, String oldPsd, String newPsd, final Callback2<Boolean> listener) {
        // Each code is passed through HmacSha1Util.hmacSha1WithSalt with the same nonce as salt
        // before it is sent. The nonce itself is sent with them.
        String hmacOldcode = HmacSha1Util.hmacSha1WithSalt(newPsd, nonce);
        String hmacNewcode = HmacSha1Util.hmacSha1WithSalt(oldPsd, nonce);
        com.dorvania.yicamera.callback.CloudApi.changePincode(uid, nonce, hmacOldcode, hmacNewcode, account, token).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == Response.getSuccessCode()) {
                    // A success reply always yields true. Any other code goes to onFailure with a
                    // null bundle.
                    listener.onSuccess(Response.getSuccessCode(), true);
                } else {
                    listener.onFailure(code, null);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void checkAccount(String uid, String nonce, String oldPsd, final Callback2<Boolean> listener) {
        // The old code is salted with the nonce in the same way as in bindAccount, and only the
        // resulting value is sent.
        String hmacOldcode = HmacSha1Util.hmacSha1WithSalt(oldPsd, nonce);
        com.dorvania.yicamera.callback.CloudApi.verifyPincode(uid, nonce, hmacOldcode, account, token).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == Response.getSuccessCode()) {
                    // A missing match field reads as false through optBoolean.
                    boolean match = response.optBoolean("match");
                    listener.onSuccess(Response.getSuccessCode(), match);
                } else {
                    // A non-success reply still goes through onSuccess, carrying its code and
                    // false. Listeners must check the code, not just the boolean. Only transport
                    // errors reach onFailure.
                    listener.onSuccess(code, false);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void getDeviceSettings(String uid, final Callback2<BindKeyInfo> listener) {
        com.dorvania.yicamera.callback.CloudApi.checkBindKey(uid).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                // A missing code reads as -1 here, not 0. Whether onSuccess is called depends only
                // on a data object being present, so a reply with data and an error code still
                // reaches onSuccess with that code.
                int code = response.optInt("code", -1);
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    BindKeyInfo result = new BindKeyInfo();
                    // Missing check_after and ret fields default to 0, and a missing uid becomes
                    // an empty string.
                    result.checkAfter = data.optInt("check_after", 0);
                    result.ret = data.optInt("ret", 0);
                    result.uid = data.optString("uid");
                    listener.onSuccess(code, result);
                } else {
                    Bundle result = new Bundle();
                    result.putString("key_error_response", "data = null");
                    listener.onFailure(code, result);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void getTokenInfo(String uid, String purpose, final Callback2<OnvifInfo> listener) {
        com.dorvania.yicamera.callback.CloudApi.queryOnvifState(uid, purpose, account, token).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.E("get result = " + response.optInt("code"));
                int code = response.optInt("code");
                // Both the success code and a data object are needed. If either is missing,
                // onFailure is called with a null bundle. Absent fields in data become 0 or an
                // empty string.
                if (code == Response.getSuccessCode()) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        OnvifInfo info = new OnvifInfo();
                        info.setState(data.optInt("state"));
                        info.setOnvifAccount(data.optString("onvifAccount"));
                        info.setOnvifPassword(data.optString("onvifPassword"));
                        listener.onSuccess(code, info);
                    } else {
                        listener.onFailure(code, null);
                    }
                } else {
                    listener.onFailure(code, null);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void setAlertSwitch(String uid, String cloudType, AlertSwitchInfo info, boolean isNewApi, final Callback2<Void> listener) {
        // the local upload flag is the inverse of the server's
        String pushFlag = TextUtils.isEmpty(info.mode) || info.mode.equals("1") ? "0" : "1";
        // A null or empty mode, or "1", becomes pushFlag "0", and any other mode becomes "1". Both
        // request forms send pushFlag in the slot right after an empty string.
        if (!isNewApi) {
            int endTime = info.endHour;
            // an end hour not after the start hour is sent as an hour of the next day
            if (endTime <= info.startHour) {
                // A start of 22 and an end of 6 are sent as 22 and 30. A start of 8 and an end of
                // 8 are sent as 8 and 32, so equal hours go out 24 apart. getAlertSwitch reverses
                // this by subtracting 24 from any hour of 24 or more.
                endTime += 24;
            }
            com.dorvania.yicamera.callback.CloudApi.updatePushProperties(uid, cloudType, info.flag, "", pushFlag, info.startHour + "", endTime + "", account, token)
                    .subscribe(new SafeObserver<JSONObject>() {
                        @Override
                        public void onSafeResponse(JSONObject response) {
                            // Success is reported for any reply, without its code being read. The
                            // same holds for the newer request form below.
                            listener.onSuccess(Response.getSuccessCode(), null);
                        }

                        @Override
                        public void onSafeFailure(OkHttpException e) {
                            failWithError(e, listener);
                        }
                    });
        } else {
            // Instead of hours, the newer form sends the video and audio flags, pushInterval and
            // timePeriod, with empty strings in the two slots after pushFlag.
            com.dorvania.yicamera.callback.CloudApi.updatePushPropertiesFull(uid, cloudType, info.flag, info.pushFlagVideo, info.pushFlagAudio, "", pushFlag, "", "", info.pushInterval, info.timePeriod, account, token)
                    .subscribe(new SafeObserver<JSONObject>() {
                        @Override
                        public void onSafeResponse(JSONObject response) {
                            listener.onSuccess(Response.getSuccessCode(), null);
                        }

                        @Override
                        public void onSafeFailure(OkHttpException e) {
                            failWithError(e, listener);
                        }
                    });
        }
    }

    @Override
    public void getDeviceDetail(String uid, String purpose, final Callback2<StringPairInfo> listener) {
        // requestBindCode receives only uid and purpose, without the stored credentials.
        com.dorvania.yicamera.callback.CloudApi.requestBindCode(uid, purpose).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.d("YiHttpClientApiImpl", " getBindKeyWithStatusCheck:onSafeResponse: " + response.optInt("code"));
                int code = response.optInt("code");
                JSONObject data = response.optJSONObject("data");
                // Both the success code and a data object are needed. bindKey becomes first and
                // uid becomes second in the returned pair.
                if (code == Response.getSuccessCode() && data != null) {
                    StringPairInfo info = new StringPairInfo();
                    info.first = data.optString("bindKey");
                    data.optInt("status");
                    info.second = data.optString("uid");
                    data.optString("bindUser");
                    listener.onSuccess(code, info);
                } else if (code == 54011) {
                    listener.onFailure(code, null);
                } else {
                    Bundle result = new Bundle();
                    result.putString("key_error_response", "data == null");
                    listener.onFailure(code, result);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                AntsLog.d("YiHttpClientApiImpl", " getBindKeyWithStatusCheck:onSafeFailure: " + e.getMsg());
                Bundle result = new Bundle();
                result.putString("key_error_response", "data == null");
                // The transport exception's own message is only logged. The listener gets its code
                // with the fixed text.
                listener.onFailure(e.getCode(), result);
            }
        });
    }

    @Override
    public void queryConfig(String uid, String path, final Callback2<JSONObject> listener) {
        // The raw reply goes to onSuccess together with its code, whatever that code is, so the
        // listener decides what counts as success.
        com.dorvania.yicamera.callback.CloudApi.queryTnpDeviceInfo(uid, path, account, token).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                int code = response.optInt("code");
                listener.onSuccess(code, response);
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void setTimeZone(int timeZone, int sceneId, final Callback2<Void> listener) {
        // timeZone and sceneId go to updateSceneStat without the stored credentials. Both failure
        // kinds carry the fixed text "data == null".
        com.dorvania.yicamera.callback.CloudApi.updateSceneStat(timeZone, sceneId).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.d("YiHttpClientApiImpl", " setCurrentScene: " + response);
                int code = response.optInt("code");
                if (code == Response.getSuccessCode()) {
                    listener.onSuccess(code, null);
                } else {
                    Bundle result = new Bundle();
                    result.putString("key_error_response", "data == null");
                    listener.onFailure(code, result);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                Bundle result = new Bundle();
                result.putString("key_error_response", "data == null");
                listener.onFailure(e.getCode(), result);
            }
        });
    }

    @Override
    public void getStatusInfo(String uid, String nonce, String newPincode, final Callback2<String> listener) {
        // The new code is salted with the nonce through HmacSha1Util, and only that value is sent,
        // together with the uid and the nonce.
        com.dorvania.yicamera.callback.CloudApi.changeDevicePassword(uid, nonce, HmacSha1Util.hmacSha1WithSalt(newPincode, nonce))
                .subscribe(new SafeObserver<JSONObject>() {
                    @Override
                    public void onSafeResponse(JSONObject response) {
                        // A missing code reads as -1 here rather than 0.
                        int code = response.optInt("code", -1);
                        if (code == Response.getSuccessCode()) {
                            JSONObject data = response.optJSONObject("data");
                            // With the success code but no data object, onSuccess still receives
                            // an empty string.
                            String initPwd = "";
                            if (data != null) {
                                String pwd = data.optString("password");
                                if (TextUtils.isEmpty(pwd)) {
                                    // An empty password field falls back to
                                    // CommonUtils.getFixedCode(nonce). Otherwise the password goes
                                    // to CommonUtils.decrypt with the first 16 characters of the
                                    // nonce, so the nonce must be at least 16 characters long or
                                    // substring throws.
                                    initPwd = CommonUtils.getFixedCode(nonce);
                                } else {
                                    initPwd = CommonUtils.decrypt(nonce.substring(0, 16), pwd);
                                }
                            }
                            listener.onSuccess(Response.getSuccessCode(), initPwd);
                        } else if (code == 51125) {
                            listener.onSuccess(51125, "");
                        } else {
                            listener.onFailure(code, null);
                        }
                    }

                    @Override
                    public void onSafeFailure(OkHttpException e) {
                        failWithError(e, listener);
                    }
                });
    }

    @Override
    public void unbindDevice(String uid, String registrationId, final Callback2<Void> listener) {
        // updatePushFlag receives only uid and registrationId. Success needs the success code, and
        // both failure kinds carry the fixed "data == null" text.
        com.dorvania.yicamera.callback.CloudApi.updatePushFlag(uid, registrationId).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.d("YiHttpClientApiImpl", " setSensorState: " + response);
                int code = response.optInt("code");
                if (code == Response.getSuccessCode()) {
                    listener.onSuccess(code, null);
                } else {
                    Bundle result = new Bundle();
                    result.putString("key_error_response", "data == null");
                    listener.onFailure(code, result);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                Bundle result = new Bundle();
                result.putString("key_error_response", "data == null");
                listener.onFailure(e.getCode(), result);
            }
        });
    }

    @Override
    public void getGlobalWarnMode(final Callback2<WarnMode> listener) {
        com.dorvania.yicamera.callback.CloudApi.queryTopAlertEvent().subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.d("AlertInfo", " getDeviceAlarmEvent: " + response);
                AntsLog.d("YiHttpClientApiImpl", " getDeviceAlarmEvent: " + response);
                int code = response.optInt("code");
                JSONArray array = response.optJSONArray("data");
                // A missing or empty data array counts as failure, even when the code is the
                // success code.
                if (code == Response.getSuccessCode() && array != null && array.length() > 0) {

                    try {
                        JSONObject data = array.getJSONObject(0);
                        // Only the first element is used. Missing uid and sub_type fields default
                        // to "" and 0, and time is multiplied by 1000, so 1700 becomes 1,700,000.
                        WarnMode result = new WarnMode(data.optString("uid", ""), data.optInt("sub_type", 0), data.optLong("time", 0) * 1000);
                        listener.onSuccess(code, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Bundle result = new Bundle();
                    result.putString("key_error_response", "data == null");
                    listener.onFailure(code, result);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                Bundle result = new Bundle();
                result.putString("key_error_response", "data == null");
                listener.onFailure(e.getCode(), result);
            }
        });
    }

    @Override
    public void getAlertSwitch(String uid, String cloudType, final Callback2<AlertSwitchInfo> listener) {
        com.dorvania.yicamera.callback.CloudApi.getPushSettings(uid, cloudType, account, token).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == Response.getSuccessCode()) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        try {
                            AlertSwitchInfo alertSwitchItem = new AlertSwitchInfo();
                            // getString throws JSONException when pushflag, or later uploadflag,
                            // is missing. The catch below turns that into onFailure with -10002.
                            alertSwitchItem.flag = data.getString("pushflag");
                            // Hours are read only when pushflag is "2", and values of 24 or more
                            // are wrapped into 0 to 23. A stored end of 30 becomes 6, undoing the
                            // shift that setAlertSwitch applies. For other flags the hours keep
                            // the bean's initial values.
                            if (alertSwitchItem.flag.equals("2")) {
                                alertSwitchItem.startHour = Integer.valueOf(data.getString("starttime"));
                                alertSwitchItem.endHour = Integer.valueOf(data.getString("endtime"));
                                if (alertSwitchItem.startHour >= 24)
                                    alertSwitchItem.startHour = alertSwitchItem.startHour - 24;
                                if (alertSwitchItem.endHour >= 24)
                                    alertSwitchItem.endHour = alertSwitchItem.endHour - 24;
                            }

                            // When the reply has no audio flag, it follows pushflag: "0" gives "0"
                            // and any other flag gives "1". The video flag below is defaulted the
                            // same way.
                            if (data.has("pushflagaudio"))
                                alertSwitchItem.pushFlagAudio = data.getString("pushflagaudio");
                            else if (alertSwitchItem.flag.equals("0"))
                                alertSwitchItem.pushFlagAudio = "0";
                            else
                                alertSwitchItem.pushFlagAudio = "1";

                            if (data.has("pushflagvideo"))
                                alertSwitchItem.pushFlagVideo = data.getString("pushflagvideo");
                            else if (alertSwitchItem.flag.equals("0"))
                                alertSwitchItem.pushFlagVideo = "0";
                            else
                                alertSwitchItem.pushFlagVideo = "1";

                            if (data.has("pushflagaudio"))
                                alertSwitchItem.pushFlagAudio = data.getString("pushflagaudio");
                            else if (alertSwitchItem.flag.equals("0"))
                                alertSwitchItem.pushFlagAudio = "0";
                            else
                                alertSwitchItem.pushFlagAudio = "1";

                            // These optional fields are set only when present, so absent ones keep
                            // the bean's initial values.
                            if (data.has("pushinterval"))
                                alertSwitchItem.pushInterval = data.getInt("pushinterval");
                            if (data.has("eventVideoDuration"))
                                alertSwitchItem.eventVideoDuration = data.getInt("eventVideoDuration");
                            if (data.has("eventTriggerInterval"))
                                alertSwitchItem.eventTriggerInterval = data.getInt("eventTriggerInterval");
                            if (data.has("timeperiod"))
                                alertSwitchItem.timePeriod = data.getString("timeperiod");

                            // the local upload flag is the inverse of the server's
                            String storage = data.getString("uploadflag");
                            // An empty or "0" uploadflag gives mode "1", and anything else gives
                            // "0". setAlertSwitch maps mode back the opposite way, so an
                            // uploadflag of "0" or "1" survives a read followed by an unchanged
                            // write.
                            if (TextUtils.isEmpty(storage) || storage.equals("0"))
                                alertSwitchItem.mode = "1";
                            else
                                alertSwitchItem.mode = "0";
                            listener.onSuccess(code, alertSwitchItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure(-10002, null);
                        }

                    }
                } else if (code == 20200) {
                    AlertSwitchInfo alertSwitchItem = new AlertSwitchInfo();
                    alertSwitchItem.flag = "0";
                    listener.onSuccess(Response.getSuccessCode(), alertSwitchItem);
                } else {
                    listener.onFailure(code, null);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void logout(final Callback2<Void> listener) {
        // syncDeviceTime takes no arguments. The listener sees success only for the success code,
        // and gets a null bundle for any other code.
        com.dorvania.yicamera.callback.CloudApi.syncDeviceTime().subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == Response.getSuccessCode()) {
                    listener.onSuccess(code, null);
                } else {
                    listener.onFailure(code, null);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void getDeviceMap(String uids, final Callback2<Map<String, TripleStringInfo>> listener) {
        // All uids are sent as one string, with an empty second argument and no stored
        // credentials.
        com.dorvania.yicamera.callback.CloudApi.queryDeviceOwners(uids, "").subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.d("YiHttpClientApiImpl", " queryDeviceBindInfo: " + response);
                int code = response.optInt("code");
                JSONArray data = response.optJSONArray("data");
                if (code == Response.getSuccessCode() && data != null) {
                    Map<String, TripleStringInfo> result = new HashMap<>();
                    // Each object element becomes a TripleStringInfo keyed by its did, and
                    // elements that are not objects are skipped. A later element with the same did
                    // replaces the earlier one, and an element without did is stored under the
                    // empty string.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.optJSONObject(i);
                        if (item != null) {
                            TripleStringInfo info = new TripleStringInfo();
                            info.first = item.optString("user_id");
                            info.second = item.optString("did");
                            JSONObject userInfo = item.optJSONObject("user_info");
                            if (userInfo != null) {
                                // third takes the email from user_info and keeps its initial value
                                // when user_info is absent.
                                info.third = userInfo.optString("email");
                                userInfo.optString("mobile");
                            }
                            result.put(info.second, info);
                        }
                    }
                    listener.onSuccess(code, result);
                } else {
                    Bundle result = new Bundle();
                    result.putString("key_error_response", "data == null");
                    listener.onFailure(code, result);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                AntsLog.d("YiHttpClientApiImpl", " queryDeviceBindInfo:error: " + e.toString());
                Bundle result = new Bundle();
                result.putString("key_error_response", "data == null");
                listener.onFailure(e.getCode(), result);
            }
        });
    }

    @Override
    public void checkFirmwareUpdate(String whiteList, String platformPrefix, String deviceType, String terminalType, String system, String channel, String fwVersion, final Callback2<DeviceUpdateInfo> listener) {
        // fwVersion, terminalType, system and channel are passed to checkUpgrade in that order.
        com.dorvania.yicamera.callback.CloudApi.checkUpgrade(fwVersion, terminalType, system, channel).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == Response.getSuccessCode()) {
                    DeviceUpdateInfo upgradeInfo = new DeviceUpdateInfo();
                    // The fields are read from the top level of the reply, not from a data object.
                    // md5Code is stored in extraMessage.
                    upgradeInfo.needUpdate = response.optBoolean("needUpdate");
                    upgradeInfo.forceUpdate = response.optBoolean("forceUpdate");
                    upgradeInfo.newVersion = response.optString("version");
                    upgradeInfo.newMessage = response.optString("message");
                    upgradeInfo.multiMessage = response.optString("multiMessage");
                    upgradeInfo.downloadPath = response.optString("downloadPath");
                    upgradeInfo.extraMessage = response.optString("md5Code");
                    // With needUpdate false and no version in the reply, newVersion falls back to
                    // the current fwVersion. For fwVersion "1.2", such a reply yields newVersion
                    // "1.2".
                    if (!upgradeInfo.needUpdate && TextUtils.isEmpty(upgradeInfo.newVersion)) {
                        upgradeInfo.newVersion = fwVersion;
                    }
                    listener.onSuccess(Response.getSuccessCode(), upgradeInfo);
                } else {
                    listener.onFailure(code, null);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void pushAlerts(String userId, List<AlertInfo> alertInfoList, final Callback2<Boolean> listener) {
        // A null or empty list fails at once with -10002, and nothing is sent.
        if (alertInfoList == null || alertInfoList.size() == 0) {
            listener.onFailure(-10002, null);
        } else {

            // Only uid and time are copied from each AlertInfo into a new Alert. These are the
            // only two fields uploadAlertsInBatches puts into a request.
            List<Alert> deletedAlerts = new ArrayList<>();
            for (int i = 0; i < alertInfoList.size(); i++) {
                AlertInfo info = alertInfoList.get(i);
                Alert alert = new Alert();
                alert.setDeviceUid(info.uid);
                alert.setTime(info.time);
                deletedAlerts.add(alert);
            }
            // The chain starts with a retry budget of 1. The listener gets onSuccess(true) only
            // after the last batch is accepted, and gets at most one failure call.
            uploadAlertsInBatches(userId, deletedAlerts, 1, listener);
        }
    }

    @Override
    public void getWarnMode(String uid, final Callback2<WarnMode> listener) {
        // This parses the reply the same way as getGlobalWarnMode, but queries the given uid
        // through queryAlertEvents instead of calling queryTopAlertEvent with no arguments.
        com.dorvania.yicamera.callback.CloudApi.queryAlertEvents(uid).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.d("YiHttpClientApiImpl", " getDeviceAlarmEvent: " + response);
                int code = response.optInt("code");
                JSONArray array = response.optJSONArray("data");
                // Only a success code with a non-empty data array produces a WarnMode. Every other
                // reply gets the fixed "data == null" text.
                if (code == Response.getSuccessCode() && array != null && array.length() > 0) {
                    try {
                        JSONObject data = array.getJSONObject(0);
                        WarnMode result = new WarnMode(data.optString("uid", ""), data.optInt("sub_type", 0), data.optLong("time", 0) * 1000);
                        listener.onSuccess(code, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Bundle result = new Bundle();
                    result.putString("key_error_response", "data == null");
                    listener.onFailure(code, result);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                Bundle result = new Bundle();
                result.putString("key_error_response", "data == null");
                listener.onFailure(e.getCode(), result);
            }
        });
    }

    @Override
    public void getSecurityCode(String uid, final Callback2<String> listener) {
        // getBindKey receives only the uid, without the stored credentials.
        com.dorvania.yicamera.callback.CloudApi.getBindKey(uid).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                int code = response.optInt("code");
                // Success depends on a data object being present, not on the code, which is passed
                // along as is. A missing bindkey field gives an empty string.
                if (data != null) {
                    String bindKey = data.optString("bindkey");
                    listener.onSuccess(code, bindKey);
                } else {
                    Bundle result = new Bundle();
                    result.putString("key_error_response", "data == null");
                    listener.onFailure(code, result);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                failWithError(e, listener);
            }
        });
    }

    @Override
    public void uploadBackupInfo(String deviceUid, VideoBackupInfo videoBackupInfo, Callback2<Boolean> listener) {
        // No request is made. The listener is failed with -10002 before this method returns.
        listener.onFailure(-10002, null);
    }

    @Override
    public void getBackupInfo(String deviceUid, Callback2<VideoBackupInfo> listener) {
        // This behaves like uploadBackupInfo: an immediate -10002 failure with a null bundle, and
        // no VideoBackupInfo is ever produced.
        listener.onFailure(-10002, null);
    }
}
