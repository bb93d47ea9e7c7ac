/*
 * Builds signed HTTP calls to the camera cloud services and exposes each call as a cold RxJava
 * Observable, so nothing is sent until something subscribes. Most public methods put form fields
 * into an insertion-ordered LinkedHashMap, or a key-sorted TreeMap for the push endpoints. They
 * join the fields into a "k=v&k=v" string, HMAC it with signParams or signSortedParams, and attach
 * the result as "hmac" (or "sign"). The RequestParams then go to requestJson, requestApi or
 * requestResponse. Those three pick a request builder from the method string, run it on the io
 * scheduler and deliver results on the Android main thread.
 */
package com.dorvania.yicamera.callback;

import android.os.Build;
import android.text.TextUtils;

import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.OnvifInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.net.request.CommonRequest;
import com.dorvania.yicamera.net.request.RequestParams;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.HmacSha1Util;
import com.dorvania.yicamera.util.HmacSigner;
import com.dorvania.yicamera.util.StringValidator;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CloudApi {
    /**
     * HTTP verb names compared with equals() by the three dispatchers. The fields are public,
     * static and not final, so reassigning one changes which builder a call selects. An unmatched
     * string leaves the response null, so response.code() throws and the failure path reports the
     * exception and emits it as an error.
     */
    public static String postMethod = "POST";
    public static String getMethod = "GET";
    public static String putMethod = "PUT";
    public static String deleteMethod = "DELETE";

    /**
     * Created once when the class loads and shared by every uploadBytes call, so uploads reuse one
     * client rather than the HttpClient behind the other requests.
     */
    private static final OkHttpClient UPLOAD_CLIENT = new OkHttpClient();

    /**
     * 编辑设备
     */
    public static Observable<JSONObject> editDevice(String userId, String uid, final String name, final String message, final String token, final String tokenSecret) {
        // Entries are signed in insertion order, so moving a put() changes the signed string. With
        // seq=1, userid=u, token=t, uid=d, name=n, message=m the signed text is
        // "seq=1&userid=u&token=t&uid=d&name=n&message=m".
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("token", token);
        params.put("uid", uid);
        params.put("name", name);
        params.put("message", message);
        // The HMAC key is the token and its secret joined by "&". The signature is computed before
        // "hmac" is set on the RequestParams, so it is never part of its own input.
        String sign = signParams(params, token + "&" + tokenSecret);
        RequestParams ps = new RequestParams(params);
        ps.setParam("hmac", sign);
        // Goes through requestJson, which accepts any non-empty HTTP 200 JSON body without looking
        // at a "code" field in it.
        return requestJson(UrlConfig.getStaticUrl("/v2/devices/edit"), getMethod, ps);
    }

    public static Observable<JSONObject> transferDevice(String code) {
        // Credentials come from the logged-in user held by UserManager. If getUserInfo() returned
        // null, the NullPointerException would reach the caller directly, because it is thrown
        // before any Observable exists.
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("transferCode", code);
        params.put("userid", info.getUserName());
        RequestParams ps = new RequestParams(params);
        ps.setParam("hmac", signParams(params, info.loadToken() + "&" + info.getTokenSecret()));
        // requestApi turns a 200 response whose "code" differs from the success code into an
        // OkHttpException, unlike requestJson.
        return requestApi(UrlConfig.getStaticUrl("/v2/user/transfer"), getMethod, ps);
    }

    public static Observable<JSONObject> deleteDevice(String userId, String message, final String uid, final String token, final String tokenSecret) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("token", token);
        params.put("uid", uid);
        String sign = signParams(params, token + "&" + tokenSecret);
        RequestParams ps = new RequestParams(params);
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v2/devices/del"), getMethod, ps);
    }

    /**
     * 获取设备信息
     */
    public static Observable<JSONObject> queryDevicesInfo(List<String> uids) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        StringBuilder uidString = new StringBuilder();
        // Joins the ids with commas and no trailing separator: ["a","b","c"] becomes "a,b,c", a
        // single id is sent as is, and an empty list gives an empty "uids" value.
        for (int i = 0; i < uids.size(); i++) {
            uidString.append(uids.get(i));
            if (i < uids.size() - 1) {
                uidString.append(",");
            }
        }
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", info.getUserName());
        params.put("uids", uidString.toString());
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        RequestParams ps = new RequestParams(params);
        ps.addParam("hmac", sign);
        return requestApi(UrlConfig.getStaticUrl("/v5/devices/deviceinfo"), getMethod, ps);
    }

    /**
     * 修改设备密码
     */
    public static Observable<JSONObject> changeDevicePassword(String userId, String uid, final String password) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        params.put("pincode", password);
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v5/devices/password"), getMethod, ps);
    }

    /**
     * 修改设备信息
     */
    public static Observable<JSONObject> updateDeviceInfo(ServerDeviceInfo deviceInfo) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", info.getUserName());
        params.put("uid", deviceInfo.uid);
        params.put("timezone", deviceInfo.timezone);
        params.put("language", deviceInfo.language);
        // appParam is converted with toString() here, so a null appParam throws at call time
        // rather than through the Observable.
        params.put("app_param", deviceInfo.appParam.toString());
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        // Same path as queryDevicesInfo; the PUT verb makes it an update, and requestApi checks
        // the body's "code".
        return requestApi(UrlConfig.getStaticUrl("/v5/devices/deviceinfo"), putMethod, ps);
    }

    public static Observable<JSONObject> bindPushDevice(
            final String bindChannel,
            final String registerId,
            final String bindName,
            final String appVersion,
            final String status) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        // A per-install id is kept in preferences under "deviceAndroidUuid". The first call that
        // finds it empty creates a random UUID and stores it, and later calls, including
        // unbindPushDevice, reuse the same value.
        String mobile_id = PreferenceManager.getInstance().getString("deviceAndroidUuid", "");
        if (TextUtils.isEmpty(mobile_id)) {
            mobile_id = UUID.randomUUID().toString();
            PreferenceManager.getInstance().putString("deviceAndroidUuid", mobile_id);
        }

        // A TreeMap orders keys by String natural order, so the signed text lists appDeviceOs,
        // appPlatform, appType, appVersion, bindChannel, bindName, bindType, mobileId, registerId,
        // seq, serverRegion, status, systemType, userid, whatever order the puts run in.
        TreeMap params = new TreeMap();
        params.put("appDeviceOs", Build.PRODUCT);
        params.put("appPlatform", "yilife");
        params.put("appType", "0");
        params.put("appVersion", appVersion);
        params.put("bindChannel", bindChannel);
        params.put("bindName", bindName);
        params.put("bindType", "1");
        params.put("registerId", registerId);
        params.put("mobileId", mobile_id);
        params.put("seq", "1");
        String serverRegion = RegionManager.getServer();
        // A server region of "SEA" is sent as "SG"; any other value, including null, passes
        // through unchanged.
        params.put("serverRegion", "SEA".equals(serverRegion) ? "SG" : serverRegion);
        params.put("status", status);
        params.put("systemType", Build.BRAND);
        params.put("userid", info.getUserName());
        // Uses signSortedParams because the map is a TreeMap; the signature must be computed from
        // that same sorted map to match the fields that are sent.
        String sign = signSortedParams(params, info.loadToken() + "&" + info.getTokenSecret());
        RequestParams ps = new RequestParams(params);
        ps.setParam("hmac", sign);
        return requestApi(UrlConfig.getStaticUrl("/push/v8/bind"), postMethod, ps);
    }

    public static Observable<JSONObject> unbindPushDevice(
            final String bindChannel,
            final String registerId,
            final String bindName,
            final String appVersion,
            final String status) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        String mobile_id = PreferenceManager.getInstance().getString("deviceAndroidUuid", "");
        if (TextUtils.isEmpty(mobile_id)) {
            mobile_id = UUID.randomUUID().toString();
            PreferenceManager.getInstance().putString("deviceAndroidUuid", mobile_id);
        }

        // Builds the same sorted field set as bindPushDevice and posts to the same endpoint. The
        // difference is that registerId carries the literal "delete"; the registerId argument is
        // never used.
        TreeMap params = new TreeMap();
        params.put("appDeviceOs", Build.PRODUCT);
        params.put("appPlatform", "yilife");
        params.put("appType", "0");
        params.put("appVersion", appVersion);
        params.put("bindChannel", bindChannel);
        params.put("bindName", bindName);
        params.put("bindType", "1");
        params.put("registerId", "delete");
        params.put("mobileId", mobile_id);
        params.put("seq", "1");
        String serverRegion = RegionManager.getServer();
        params.put("serverRegion", "SEA".equals(serverRegion) ? "SG" : serverRegion);
        params.put("status", status);
        params.put("systemType", Build.BRAND);
        params.put("userid", info.getUserName());
        String sign = signSortedParams(params, info.loadToken() + "&" + info.getTokenSecret());
        RequestParams ps = new RequestParams(params);
        ps.setParam("hmac", sign);
        return requestApi(UrlConfig.getStaticUrl("/push/v8/bind"), postMethod, ps);
    }

    /**
     * 修改推送属性
     */
    public static Observable<JSONObject> updatePushProperties(
            final String uid,
            final String userId,
            final String pushEnabled,
            final String pushInterval,
            final String uploadEnabled,
            final String startTime,
            final String endTime,
            final String token,
            final String tokenSecret) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        params.put("pushflag", pushEnabled);
        params.put("pushrate", pushInterval);
        params.put("uploadflag", uploadEnabled);
        params.put("starttime", startTime);
        params.put("endtime", endTime);
        RequestParams ps = new RequestParams(params);
        // The signature covers the eight fields above in their put order; "hmac" is attached
        // afterwards.
        final String sign = signParams(params, token + "&" + tokenSecret);
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v4/alert/push_prop"), putMethod, ps);
    }

    public static Observable<JSONObject> updatePushPropertiesFull(
            final String uid,
            final String userId,
            final String pushEnabled,
            final String pushMessage,
            final String pushAudio,
            final String pushInterval,
            final String uploadEnabled,
            final String startTime,
            final String endTime,
            final int paramIndex,
            final String weekDays,
            final String token,
            final String tokenSecret) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        params.put("pushflag", pushEnabled);
        params.put("pushflagvideo", pushMessage);
        params.put("pushflagaudio", pushAudio);
        params.put("pushrate", pushInterval);
        params.put("uploadflag", uploadEnabled);
        params.put("starttime", startTime);
        params.put("endtime", endTime);
        // paramIndex is turned into a decimal string, so it is never empty and always survives the
        // filtering below.
        params.put("pushinterval", String.valueOf(paramIndex));
        params.put("timeperiods", weekDays);
        // Empty and null values are removed first, and both the request and the signature use the
        // filtered map. The signed string therefore lists exactly the sent entries; signing the
        // unfiltered map would add pieces such as "pushflagaudio=" or "pushflagaudio=null".
        LinkedHashMap filteredParams = removeEmptyValues(params);
        RequestParams ps = new RequestParams(filteredParams);
        String sign = signParams(filteredParams, token + "&" + tokenSecret);
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v5/alert/push_prop"), putMethod, ps);
    }

    public static Observable<JSONObject> updatePushFlag(final String uid, final String pushEnabled) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("seq", "1");
        params.put("userid", info.getUserName());
        params.put("uid", uid);
        params.put("pushflag", pushEnabled);
        // The upload flag is always sent as "1"; only the push flag varies with the argument.
        params.put("uploadflag", "1");
        RequestParams ps = new RequestParams(params);
        final String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v5/alert/push_prop"), putMethod, ps);
    }

    /**
     * Reads the push settings of one device with credentials passed by the caller instead of those
     * of the stored user.
     */
    public static Observable<JSONObject> getPushSettings(
            final String uid,
            final String userId,
            final String token,
            final String tokenSecret) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        RequestParams ps = new RequestParams(params);
        final String sign = signParams(params, token + "&" + tokenSecret);
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v2/alert/get_push"), getMethod, ps);
    }

    /**
     * 查询报警事件
     */
    public static Observable<JSONObject> queryAlertList(
            final String userId,
            final long startTime,
            final long endTime,
            final int firstFlag,
            final boolean fromDb,
            final int pageSize,
            final String token,
            final String tokenSecret) {
        LinkedHashMap params = new LinkedHashMap();
        // This request uses seq "0" where the other calls use "1".
        params.put("seq", "0");
        params.put("userid", userId);
        // type and sub_type are sent and signed as empty values ("type=&sub_type="), because this
        // method does not run removeEmptyValues.
        params.put("type", "");
        params.put("sub_type", "");
        params.put("from", String.valueOf(startTime));
        params.put("to", String.valueOf(endTime));
        // firstFlag is sent under "limit" and pageSize under "expires"; the times go as decimal
        // strings and the boolean as "true" or "false".
        params.put("limit", String.valueOf(firstFlag));
        params.put("fromDB", String.valueOf(fromDb));
        params.put("expires", String.valueOf(pageSize));
        final RequestParams ps = new RequestParams(params);
        final String sign = signParams(params, token + "&" + tokenSecret);
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v2/alert/list"), getMethod, ps);
    }

    public static Observable<JSONObject> deleteAlertEvents(
            final String userId,
            final String pushMessage,
            final String token,
            final String tokenSecret) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("events", pushMessage);
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, token + "&" + tokenSecret);
        ps.setParam("hmac", sign);
        // DELETE request; the events text is sent and signed under the "events" key exactly as
        // given.
        return requestJson(UrlConfig.getStaticUrl("/v4/alert/events"), deleteMethod, ps);
    }

    public static Observable<JSONObject> queryMessages(final long startTimeMs, final long endTimeMs, final int messageType, final int pageSize) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("user_id", info.getUserName());
        params.put("seq", "1");
        params.put("start_time", String.valueOf(startTimeMs));
        params.put("end_time", String.valueOf(endTimeMs));
        // A negative messageType leaves out "msg_type" entirely, so it is in neither the request
        // nor the signature: -1 omits it, while 0 sends "msg_type=0".
        if (messageType >= 0) {
            params.put("msg_type", String.valueOf(messageType));
        }
        params.put("row_count", String.valueOf(pageSize));
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/messages"), getMethod, ps);
    }

    public static Observable<JSONObject> queryAds(final String dateStr) {
        // Unsigned request: dateStr is sent under "userid" together with the current country code,
        // and no "hmac" is added.
        LinkedHashMap params = new LinkedHashMap();
        params.put("userid", dateStr);
        params.put("location", RegionManager.getCountryCode());
        RequestParams ps = new RequestParams(params);
        return requestJson(UrlConfig.getStaticUrl("/v5/app/mobile/ads"), getMethod, ps);
    }

    public static Observable<JSONObject> setUserRegion(final String userId, final String countryCode, final String f1Len, final String region) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        // The arguments are remapped: region goes under "userid", userId under "account",
        // countryCode under "country" and f1Len under "region".
        params.put("userid", region);
        params.put("account", userId);
        params.put("country", countryCode);
        params.put("region", f1Len);
        // Signed with a fixed literal key instead of the user's token, because this call does not
        // depend on a logged-in user.
        String sign = signParams(params, "YOUR_REGION_SIGN_KEY");
        RequestParams ps = new RequestParams(params);
        ps.setParam("hmac", sign);
        // The base URL comes from ServerUrls.usUrl rather than UrlConfig, so this call always
        // reaches that one server whatever region is selected.
        return requestApi(ServerUrls.usUrl + "/v5/set/user/region", CloudApi.postMethod, ps);
    }

    public static Observable<JSONObject> queryUserRegion(final String userId, final String deviceId) {
        // Unsigned lookup: userId is sent as "account" and deviceId as "country".
        LinkedHashMap params = new LinkedHashMap();
        params.put("account", userId);
        params.put("country", deviceId);
        RequestParams ps = new RequestParams(params);
        return requestApi(ServerUrls.usUrl + "/v5/query/user/region", CloudApi.getMethod, ps);
    }

    public static Observable<Response> fetchResponse(final String h5Url) {
        // Plain GET of the given URL with no extra fields. Any status code is emitted as is, since
        // the response is not checked.
        return Observable.<Response>create(new ObservableOnSubscribe<Response>() {
            @Override
            public void subscribe(ObservableEmitter<Response> emitter) throws Exception {
                // The Response is handed on still open, so the subscriber owns it and must close
                // it or its body. On an exception the URL is reported to StatisticHelper before
                // the error is emitted.
                try {
                    Request request = CommonRequest.newGetRequest(h5Url);
                    Response response = HttpClient.executeSecure(request);
                    emitter.onNext(response);
                    emitter.onComplete();
                } catch (Exception e) {
                    StatisticHelper.reportOkHttpFailure(h5Url, CloudApi.postMethod, e.getMessage());
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<JSONObject> updateSceneStat(final int sceneId, final int status) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("user_id", info.getUserName());
        params.put("seq", "1");
        // cur_time here is in milliseconds, while several other calls send seconds; the
        // server-side meaning is fixed per endpoint, so the units should not be swapped.
        params.put("cur_time", "" + System.currentTimeMillis());
        params.put("scene_id", "" + sceneId);
        params.put("stat", "" + status);
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v5/scenes/cur_stat"), putMethod, ps);
    }

    public static Observable<JSONObject> updateSceneDevices(final String devices) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("user_id", info.getUserName());
        params.put("uids", devices);
        params.put("cur_time", "" + System.currentTimeMillis());
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        // Same path as querySceneDevices; PUT replaces the device list with the given "uids"
        // string and GET reads it back.
        return requestApi(UrlConfig.getStaticUrl("/v5/scenes/devices"), putMethod, ps);
    }

    public static Observable<JSONObject> querySceneDevices() {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("user_id", info.getUserName());
        params.put("cur_time", "" + System.currentTimeMillis());
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestApi(UrlConfig.getStaticUrl("/v5/scenes/devices"), getMethod, ps);
    }

    public static Observable<JSONObject> queryCurrentSceneStat() {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("user_id", info.getUserName());
        params.put("seq", "1");
        params.put("cur_time", "" + System.currentTimeMillis());
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v5/scenes/cur_stat"), getMethod, ps);
    }

    public static Observable<JSONObject> queryDeviceRelations(final String uid) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("user_id", info.getUserName());
        params.put("seq", "1");
        params.put("uid", uid);
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v5/devices/relations"), getMethod, ps);
    }

    public static Observable<JSONObject> queryDeviceOwners(final String uid, String embed) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("user_id", info.getUserName());
        params.put("seq", "1");
        // Seconds since the epoch by integer division: 12345 ms gives "12".
        params.put("cur_time", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("did", uid);
        // A null or empty embed falls back to the default list of email and mobile fields, so
        // "embed" is always present and always signed.
        if (!TextUtils.isEmpty(embed)) {
            params.put("embed", embed);
        } else {
            params.put("embed", "user_info.email,user_info.mobile");
        }
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v5/devices/owners"), getMethod, ps);
    }

    /**
     * queryAPPConfig
     */
    public static Observable<JSONObject> queryAppConfig(
            final String userId,
            final String version,
            final String versionCode,
            final String apiVersion,
            final String query) {
        LinkedHashMap params = new LinkedHashMap();
        // userid, version and isdogfood are sent only when userId is non-empty, so an anonymous
        // call sends just location and language. versionCode goes under "isdogfood", apiVersion
        // under "location" and query under "language". The request is unsigned.
        if (!TextUtils.isEmpty(userId)) {
            params.put("userid", userId);
            params.put("version", version);
            params.put("isdogfood", versionCode);
        }
        params.put("location", apiVersion);
        params.put("language", query);
        RequestParams ps = new RequestParams(params);
        return requestJson(UrlConfig.getStaticUrl("/v5/app/config"), getMethod, ps);
    }

    /**
     * queryAlgorithmData
     */
    public static Observable<JSONObject> queryAlgorithmData(
            final String dateStr,
            final String algoType) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", info.getUserName());
        // dateStr is sent under "uid" with the requested algorithm type, signed with the stored
        // user's credentials.
        params.put("uid", dateStr);
        params.put("algo_type", algoType);
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.addParam("hmac", sign);
        return requestApi(UrlConfig.getStaticUrl("/v5/devices/algorithm/data"), getMethod, ps);
    }

    /**
     * queryAlertEvents
     */
    public static Observable<JSONObject> queryAlertEvents(final String uid) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("user_id", info.getUserName());
        params.put("seq", "1");
        // The clock is read three times, so cur_time, start_time and end_time can differ by a
        // second if the second boundary passes between reads.
        params.put("cur_time", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("uid", uid);
        // The window starts 365*24*60*60 = 31,536,000 seconds before now. That product is computed
        // in int but fits well below Integer.MAX_VALUE, and the subtraction then happens in long.
        params.put("start_time", String.valueOf(System.currentTimeMillis() / 1000 - 365 * 24 * 60 * 60));
        params.put("end_time", String.valueOf(System.currentTimeMillis() / 1000));
        // Page 0 with one item per page asks the server for at most a single event in the window.
        params.put("page", "0");
        params.put("per_page", "1");
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v5/alert/events"), getMethod, ps);
    }

    /**
     * queryTopAlertEvent
     */
    public static Observable<JSONObject> queryTopAlertEvent() {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("user_id", info.getUserName());
        params.put("seq", "1");
        params.put("cur_time", String.valueOf(System.currentTimeMillis() / 1000));
        // Asks for one top event with state "1", signed like the other user-scoped calls.
        params.put("state", "1");
        params.put("limit", "1");
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v5/alert/events/top"), getMethod, ps);
    }

    public static Observable<JSONObject> queryDeviceList(String userId) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        // The userid field comes from the argument, while the signing key always comes from the
        // stored user's token and secret.
        params.put("userid", userId);
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestApi(UrlConfig.getStaticUrl("/v4/devices/list"), getMethod, ps);
    }

    public static Observable<JSONObject> syncDeviceTime() {
        // Empty, unsigned parameters; the result is whatever JSON the time endpoint returns with
        // HTTP 200.
        RequestParams params = new RequestParams();
        return requestJson(UrlConfig.getStaticUrl("/v2/ipc/sync_time"), getMethod, params);
    }

    public static Observable<JSONObject> checkUpgrade(final String packageName, String apiKey, String platform, String requestBody) {
        LinkedHashMap params = new LinkedHashMap();
        // The arguments are remapped: packageName goes under "version", requestBody under "uid",
        // apiKey under "sname" and platform under "protocol". The request is unsigned and sent to
        // the base from UrlConfig.getApiUrl.
        params.put("version", packageName);
        params.put("uid", requestBody);
        params.put("sname", apiKey);
        params.put("protocol", platform);
        RequestParams ps = new RequestParams(params);
        return requestJson(UrlConfig.getApiUrl("/vmanager/upgrade"), getMethod, ps);
    }

    /**
     * Unsigned and routed through requestApi, so a non-success "code" in the body becomes an
     * error.
     */
    public static Observable<JSONObject> queryDictVersion(String dictCodes) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("dictCodes", dictCodes);
        RequestParams ps = new RequestParams(params);
        return requestApi(UrlConfig.getStaticUrl("/cms/v9/sys/dict/version"), getMethod, ps);
    }

    public static Observable<JSONObject> queryDictList(String dictCodes) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("dictCodes", dictCodes);
        RequestParams ps = new RequestParams(params);
        return requestApi(UrlConfig.getStaticUrl("/cms/v9/sys/dict/list"), getMethod, ps);
    }

    /**
     * Signs the given parameters with the current user's token and sends them to a static-server path.
     */
    public static Observable<JSONObject> requestSigned(String path, String method, LinkedHashMap<String, String> params) {
        // Because the result goes through requestJson, the body's "code" field is not checked;
        // callers that need that check must inspect the JSON themselves.
        RequestParams ps = new RequestParams(params);
        UserInfo info = UserManager.getInstance().getUserInfo();
        ps.setParam("hmac", signParams(params, info.loadToken() + "&" + info.getTokenSecret()));
        return requestJson(UrlConfig.getStaticUrl(path), method, ps);
    }

    /**
     * Reports log data to the info.gif endpoint of the log server.
     */
    public static Observable<Object> reportInfoGif(HashMap<String, String> mapParams, String strData) {
        // Entries from mapParams come first, in that map's iteration order, followed by "data". A
        // "data" key already present in mapParams is overwritten by strData.
        LinkedHashMap params = new LinkedHashMap();
        params.putAll(mapParams);
        params.put("data", strData);
        RequestParams ps = new RequestParams(params);
        return Observable.<Object>create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                String urlStr = UrlConfig.getLogUrl() + "/info.gif";
                try {
                    // Uses HttpClient.execute rather than executeSecure, with the fields sent as
                    // GET parameters.
                    Response response = HttpClient.execute(CommonRequest.newParamGetRequest(urlStr, ps));
                    // The response is closed at once because only the status matters; code() comes
                    // from the status line and stays readable after close.
                    response.close();
                    if (HttpURLConnection.HTTP_OK == response.code()) {
                        // An empty string marks success, since the Observable carries no result
                        // value. Exceptions other than IOException escape subscribe, and
                        // Observable.create delivers them as errors.
                        emitter.onNext("");
                        emitter.onComplete();
                    } else {
                        if (!emitter.isDisposed()) {
                            emitter.onError(new OkHttpException(response.code(), "Server error"));
                        }
                    }
                } catch (IOException e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<JSONObject> requestBindCode(String uid, String bindType) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("user_id", info.getUserName());
        params.put("seq", "1");
        // Seconds since the epoch. The device id goes under "did" and the bind type is signed
        // together with it.
        params.put("cur_time", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("did", uid);
        params.put("bind_type", bindType);
        TextUtils.isEmpty(bindType);
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v5/bind_code/app"), postMethod, ps);
    }

    public static Observable<JSONObject> updateDeviceState(final String uid) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("user_id", info.getUserName());
        params.put("seq", "1");
        params.put("cur_time", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("state", "1");
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        // uid forms part of the path, not a field, so it is outside the signed string; only
        // user_id, seq, cur_time and state are signed.
        return requestApi(UrlConfig.getStaticUrl("/v5/devices/" + uid + "/state"), putMethod, ps);
    }

    public static Observable<JSONObject> queryOnvifState(
            final String dateStr,
            final String userId,
            final String token,
            final String tokenSecret) {

        LinkedHashMap params = new LinkedHashMap();
        params.put("userid", userId);
        params.put("uid", dateStr);
        params.put("seq", "1");
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // Empty values are dropped before signing, so an empty userId disappears from both the
        // request and the signature. dateStr is also placed in the path.
        LinkedHashMap filteredParam = removeEmptyValues(params);
        RequestParams ps = new RequestParams(filteredParam);
        String sign = signParams(filteredParam, token + "&" + tokenSecret);
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/devices/" + dateStr + "/onvif/state"), getMethod, ps);
    }

    public static Observable<JSONObject> querySensorsState() {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("userid", info.getUserName());
        params.put("seq", "1");
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestApi(UrlConfig.getStaticUrl("/v5/devices/getSensorsState"), getMethod, ps);
    }

    public static Observable<JSONObject> setOnvifState(
            final String dateStr,
            final String userId,
            OnvifInfo onvifInfo,
            final String token,
            final String tokenSecret) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("userid", userId);
        params.put("uid", dateStr);
        params.put("seq", "1");
        // The state is an int turned into a string and is never dropped, while an empty ONVIF
        // account or password is removed by the filtering below.
        params.put("state", String.valueOf(onvifInfo.getState()));
        params.put("onvifAccount", onvifInfo.getOnvifAccount());
        params.put("onvifPassword", onvifInfo.getOnvifPassword());
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        LinkedHashMap filteredParam = removeEmptyValues(params);
        RequestParams ps = new RequestParams(filteredParam);
        // The signature covers the filtered map, which is the same one given to RequestParams, so
        // signed and sent fields stay identical.
        String signature = signParams(filteredParam, token + "&" + tokenSecret);
        ps.setParam("hmac", signature);
        return requestJson(UrlConfig.getStaticUrl("/devices/" + dateStr + "/onvif/state"), putMethod, ps);
    }

    public static Observable<JSONObject> changePincode(
            final String userId,
            final String uid,
            final String oldpwd,
            final String newpwd,
            final String token,
            final String tokenSecret) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        // new_pincode is put before old_pincode, and that order is part of the signed string.
        params.put("new_pincode", newpwd);
        params.put("old_pincode", oldpwd);
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, token + "&" + tokenSecret);
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v4/devices/pincode"), putMethod, ps);
    }

    public static Observable<JSONObject> verifyPincode(
            final String userId,
            final String uid,
            final String password,
            final String token,
            final String tokenSecret) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        params.put("pincode", password);
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, token + "&" + tokenSecret);
        ps.setParam("hmac", sign);
        // Same path as changePincode, but a GET with a single "pincode" field.
        return requestJson(UrlConfig.getStaticUrl("/v4/devices/pincode"), getMethod, ps);
    }

    public static Observable<JSONObject> updatePushInfo(
            final String userId,
            final String registrationId,
            final int flag,
            final String resp) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("device_id", registrationId);
        params.put("push_channel", String.valueOf(flag));
        params.put("push_id", resp);
        // Seconds since the epoch. Together with a fixed literal key this signs the push-info
        // fields.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("user_id", userId);
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, "YOUR_PUSH_SIGN_KEY");
        // The push service takes the signature under "sign" rather than "hmac", and the URL comes
        // from UrlConfig.getPushUrl.
        ps.setParam("sign", sign);
        return requestJson(UrlConfig.getPushUrl("/v1/pushinfo/add"), postMethod, ps);
    }

    public static Observable<JSONObject> deletePushInfo(
            final String userId,
            final String registrationId) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("device_id", registrationId);
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("user_id", userId);
        // Same fixed-key scheme as updatePushInfo, without the channel and push id fields.
        String sign = signParams(params, "YOUR_PUSH_SIGN_KEY");
        RequestParams ps = new RequestParams(params);
        ps.setParam("sign", sign);
        return requestJson(UrlConfig.getPushUrl("/v1/pushinfo/delete"), postMethod, ps);
    }

    public static Observable<JSONObject> reportPushTimeCallback(
            final String pushId,
            final String times,
            final String uid,
            final String pushBusiness) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        // Sorted keys give the signed order appType, pushBusiness, pushId, seq, times, timestamp,
        // uid, userid. "times" sorts before "timestamp" because it is a prefix of it, and "uid"
        // before "userid" because 'i' < 's'.
        TreeMap params = new TreeMap();
        params.put("appType", "android");
        params.put("pushId", pushId);
        params.put("pushBusiness", pushBusiness);
        params.put("seq", "1");
        // This timestamp is in milliseconds, unlike the second-based timestamps of the push-info
        // calls.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("times", times);
        params.put("uid", uid);
        params.put("userid", info.getUserName());
        String sign = signSortedParams(params, info.loadToken() + "&" + info.getTokenSecret());
        RequestParams ps = new RequestParams(params);
        ps.setParam("hmac", sign);
        return requestApi(UrlConfig.getStaticUrl("/push/v8/time/callback"), getMethod, ps);
    }

    public static Observable<JSONObject> activateFreeOrder(final String orderCode) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("appPlatform", "yilife");
        params.put("appSystem", "2");
        params.put("code", orderCode);
        params.put("country", RegionManager.getCountryCode());
        // The region is always sent as "SG", whatever server region is selected; only the country
        // follows RegionManager.
        params.put("region", "SG");
        params.put("seq", "1");
        params.put("userid", info.getUserName());
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestApi(UrlConfig.getStaticUrl("/orderpay/v8/free/active"), postMethod, ps);
    }

    /**
     * Returns a new map and leaves the input untouched. It keeps the relative insertion order and
     * drops each entry whose value TextUtils.isEmpty treats as empty, meaning null or "". For
     * {seq=1, a="", b=x} the result is {seq=1, b=x}; a value of " " is kept.
     */
    protected static LinkedHashMap<String, String> removeEmptyValues(LinkedHashMap<String, String> bundles) {
        LinkedHashMap<String, String> temp = new LinkedHashMap<String, String>();
        for (String key : bundles.keySet()) {
            if (!TextUtils.isEmpty(bundles.get(key))) {
                temp.put(key, bundles.get(key));
            }
        }
        return temp;
    }

    public static Observable<JSONObject> loginAccount(final String userId, final String passwordRaw) {
        LinkedHashMap params = new LinkedHashMap();
        // The password is transformed by HmacSigner before it is sent, so the raw text never
        // appears in the request.
        String password = HmacSigner.getInstance().sign(passwordRaw);
        boolean isEmail = StringValidator.isValidEmail(userId);
        params.put("seq", "1");
        // In the China region the identifier goes under "email" if it validates as an email and
        // under "mobile" otherwise; elsewhere it always goes under "account".
        if (RegionManager.isChina()) {
            if (isEmail) {
                params.put("email", userId);
            } else {
                params.put("mobile", userId);
            }
        } else {
            params.put("account", userId);
        }
        params.put("password", password);
        params.put("dev_name", Build.BRAND);
        params.put("dev_type", Build.MODEL);
        params.put("dev_os_version", "Android " + Build.VERSION.RELEASE);
        RequestParams ps = new RequestParams(params);
        // Login is unsigned, since no token exists yet.
        return requestJson(UrlConfig.getStaticUrl("/v4/users/login"), getMethod, ps);
    }

    public static Observable<JSONObject> checkBindKey(String inputCode) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("bindkey", inputCode);
        // The timestamp comes from DateTimeUtil.getUtcAdjustedTime rather than the raw system
        // clock; this request carries no userid field.
        params.put("timestamp", "" + DateTimeUtil.getUtcAdjustedTime());
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v2/qrcode/check_bindkey"), getMethod, ps);
    }

    public static Observable<JSONObject> getBindKey(String dateStr) {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        // dateStr is sent under "userid" and signed with the stored user's credentials.
        params.put("userid", dateStr);
        params.put("timestamp", "" + DateTimeUtil.getUtcAdjustedTime());
        RequestParams ps = new RequestParams(params);
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v2/qrcode/get_bindkey"), getMethod, ps);
    }

    /**
     * Concatenates "&key=value" for every entry in iteration order, strips the leading "&", and
     * HMAC-SHA1s the text with inputCode. For {seq=1, userid=u} this gives "seq=1&userid=u".
     * Values are not URL-encoded, a null value appears as "null", and a null or empty map signs
     * the empty string.
     */
    public static String signParams(LinkedHashMap<String, String> paramMap, String inputCode) {
        String contentParam = "";
        if (paramMap != null) {
            for (Object key : paramMap.keySet()) {
                String param = paramMap.get(key);
                contentParam += "&" + key + "=" + param;
            }
        }
        // Without this step the signed text would begin with "&"; the length check keeps
        // substring(1) from running on an empty string.
        if (contentParam.length() > 0) {
            contentParam = contentParam.substring(1);
        }
        return HmacSha1Util.hmacSha1Debug(contentParam, inputCode);
    }

    /**
     * Same algorithm as signParams, but the TreeMap yields keys in ascending natural order: {b=2,
     * a=1} is signed as "a=1&b=2".
     */
    public static String signSortedParams(TreeMap<String, String> paramMap, String inputCode) {
        String contentParam = "";
        if (paramMap != null) {
            for (Object key : paramMap.keySet()) {
                String param = paramMap.get(key);
                contentParam += "&" + key + "=" + param;
            }
        }
        if (contentParam.length() > 0) {
            contentParam = contentParam.substring(1);
        }
        return HmacSha1Util.hmacSha1Debug(contentParam, inputCode);
    }

    public static Observable<JSONObject> queryTnpDeviceInfo(
            final String userId,
            final String uid,
            final String dskey,
            final String nebstreamer) {
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        // The key is built from dskey and nebstreamer joined by "&" instead of the stored user's
        // token.
        String sign = signParams(params, dskey + "&" + nebstreamer);
        RequestParams ps = new RequestParams(params);
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v4/tnp/device_info"), getMethod, ps);
    }

    public static Observable<JSONObject> getImgUploadUrl() {
        UserInfo info = UserManager.getInstance().getUserInfo();
        LinkedHashMap params = new LinkedHashMap();
        params.put("seq", "1");
        params.put("userid", info.getUserName());
        // Same user-token signing as the other calls, over just seq and userid.
        String sign = signParams(params, info.loadToken() + "&" + info.getTokenSecret());
        RequestParams ps = new RequestParams(params);
        ps.setParam("hmac", sign);
        return requestJson(UrlConfig.getStaticUrl("/v4/users/img_upload_url"), getMethod, ps);
    }

    /**
     * PUTs the raw bytes to uploadUrl through its own shared OkHttpClient instead of the HttpClient used by
     * the other calls.
     */
    public static Observable<Response> uploadBytes(final String uploadUrl, final byte[] data) {
        return Observable.<Response>create(new ObservableOnSubscribe<Response>() {
            @Override
            public void subscribe(ObservableEmitter<Response> emitter) throws Exception {
                try {
                    // The byte array is sent unchanged as a PUT body to the given absolute URL,
                    // without fields or signature.
                    RequestBody body = RequestBody.create(MediaType.parse(""), data);
                    okhttp3.Request request = new okhttp3.Request.Builder()
                            .url(uploadUrl).put(body).build();
                    OkHttpClient client = UPLOAD_CLIENT;
                    Response response = client.newCall(request).execute();
                    AntsLog.d("RequestCenter", "-------response.code() = " + response.code());
                    // On HTTP 200 the open Response is emitted, so the subscriber must close it.
                    if (HttpURLConnection.HTTP_OK == response.code()) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    } else {
                        String errorDescription = "Code:" + response.code() + "," + response.message();
                        // The response is closed before reporting, and code() remains readable
                        // afterwards for the exception.
                        response.close();
                        StatisticHelper.reportOkHttpFailure(uploadUrl, CloudApi.putMethod, errorDescription);
                        if (!emitter.isDisposed()) {
                            emitter.onError(new OkHttpException(response.code(), "Server error"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    StatisticHelper.reportOkHttpFailure(uploadUrl, CloudApi.putMethod, e.getMessage());
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Each subscription runs its own request. The body is read only on HTTP 200, and any other
     * status, including 201 or 204, takes the error branch.
     */
    public static Observable<JSONObject> requestJson(final String url, final String methodName, final RequestParams requestParams) {
        return Observable.<JSONObject>create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                try {
                    Response response = null;
                    if (methodName.equals(CloudApi.postMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newPostRequest(url, requestParams));
                    } else if (methodName.equals(CloudApi.getMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newParamGetRequest(url, requestParams));
                    } else if (methodName.equals(CloudApi.putMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newPutRequest(url, requestParams));
                    } else if (methodName.equals(CloudApi.deleteMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newDeleteRequest(url, requestParams));
                    }

                    if (HttpURLConnection.HTTP_OK == response.code()) {
                        // string() reads the whole body and releases it, so the body cannot be
                        // read a second time.
                        String resBody = response.body().string();
                        // An empty 200 body is reported as an OkHttpException with code 0 and
                        // message "Json null" instead of being parsed.
                        if (TextUtils.isEmpty(resBody)) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(new OkHttpException(0, "Json null"));
                            }
                        } else {
                            // A body that is not a JSON object, such as an array or plain text,
                            // throws here and goes to the catch, which reports and emits the
                            // exception.
                            JSONObject jsonResult = new JSONObject(resBody);
                            emitter.onNext(jsonResult);
                            emitter.onComplete();
                        }
                    } else {
                        // The description reads like "Code:404,Not Found" and goes to
                        // StatisticHelper, while the subscriber receives an OkHttpException
                        // carrying the HTTP code.
                        String errorDescription = "Code:" + String.valueOf(response.code()) + "," + response.message();
                        response.close();
                        StatisticHelper.reportOkHttpFailure(url, methodName, errorDescription);
                        if (!emitter.isDisposed()) {
                            emitter.onError(new OkHttpException(response.code(), "Server error"));
                        }
                    }
                } catch (Exception e) {
                    StatisticHelper.reportOkHttpFailure(url, methodName, e.getMessage());
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same transport as requestJson, but a 200 response only succeeds when its JSON "code" equals
     * the library's success code. An empty body is not special-cased and fails while parsing.
     */
    private static Observable<JSONObject> requestApi(final String url, final String methodName, final RequestParams requestParams) {
        return Observable.<JSONObject>create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                try {
                    Response response = null;
                    if (methodName.equals(CloudApi.postMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newPostRequest(url, requestParams));
                    } else if (methodName.equals(CloudApi.getMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newParamGetRequest(url, requestParams));
                    } else if (methodName.equals(CloudApi.putMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newPutRequest(url, requestParams));
                    } else if (methodName.equals(CloudApi.deleteMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newDeleteRequest(url, requestParams));
                    }
                    if (HttpURLConnection.HTTP_OK == response.code()) {
                        JSONObject jsonResult = new JSONObject(response.body().string());
                        // optInt returns 0 when "code" is missing or not numeric, so such a body
                        // counts as success only if the success code itself is 0.
                        if (jsonResult.optInt("code") != com.syvolin.base.http.Response.getSuccessCode()) {
                            AntsLog.E(url + " request failed " + jsonResult.toString());
                            if (!emitter.isDisposed()) {
                                String errMsg = jsonResult.optString("msg");
                                JSONObject errData = jsonResult.optJSONObject("data");
                                // The error text prefers the JSON of the "data" object when one is
                                // present and falls back to "msg". The exception keeps the body's
                                // "code", not the HTTP status.
                                String errMsgDetail = errData != null ? errData.toString() : errMsg;
                                emitter.onError(new OkHttpException(jsonResult.optInt("code"), errMsgDetail));
                            }
                        } else {
                            emitter.onNext(jsonResult);
                            emitter.onComplete();
                        }
                    } else {
                        String errorDescription = "Code:" + String.valueOf(response.code()) + "," + response.message();
                        response.close();
                        StatisticHelper.reportOkHttpFailure(url, methodName, errorDescription);
                        if (!emitter.isDisposed()) {
                            emitter.onError(new OkHttpException(response.code(), "Server error"));
                        }
                    }
                } catch (Exception e) {
                    StatisticHelper.reportOkHttpFailure(url, methodName, e.getMessage());
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the raw Response on HTTP 200 without reading it, leaving the body and its closing to
     * the subscriber; other statuses are reported and emitted as OkHttpException.
     */
    public static Observable<Response> requestResponse(final String url, final String methodName, final RequestParams requestParams) {
        return Observable.<Response>create(new ObservableOnSubscribe<Response>() {
            @Override
            public void subscribe(ObservableEmitter<Response> emitter) throws Exception {
                try {
                    Response response = null;
                    if (methodName.equals(CloudApi.postMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newPostRequest(url, requestParams));
                    } else if (methodName.equals(CloudApi.getMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newParamGetRequest(url, requestParams));
                    } else if (methodName.equals(CloudApi.putMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newPutRequest(url, requestParams));
                    } else if (methodName.equals(CloudApi.deleteMethod)) {
                        response = HttpClient.executeSecure(CommonRequest.newDeleteRequest(url, requestParams));
                    }
                    if (HttpURLConnection.HTTP_OK == response.code()) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    } else {
                        String errorDescription = "Code:" + String.valueOf(response.code()) + "," + response.message();
                        StatisticHelper.reportOkHttpFailure(url, methodName, errorDescription);
                        if (!emitter.isDisposed()) {
                            emitter.onError(new OkHttpException(response.code(), "Server error"));
                        }
                    }
                } catch (Exception e) {
                    StatisticHelper.reportOkHttpFailure(url, methodName, e.getMessage());
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
