/*
 * Builds requests to the camera cloud service and hands each one, with the caller's
 * ResponseCallback, to the inherited httpClient. Most methods fill a map of query fields, sign it
 * with signParams or signSortedParams using a key made from apiKey and apiSecret, and add the
 * result as "hmac". They send in one of two styles. In the first, buildEncodedUrl folds every
 * field into the URL and the HTTP verb gets only that URL. In the second, buildFullUrl returns a
 * bare URL, the params go alongside it, and logRequestUrl records the call. The signature comes
 * from the map, not from RequestParams, so the map and the params that are sent must hold the same
 * entries unless a method notes otherwise.
 */
package com.dorvania.yicamera.api;

import android.text.TextUtils;

import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.net.request.RequestParams;

import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * Declares no fields; apiKey, apiSecret, httpClient and the URL, signing and logging helpers are
 * all inherited from UserApi.
 */
public class CloudApi extends UserApi {

    public CloudApi(String ak, String sk) {
        super(ak, sk);
    }


    /**
     * Sends the share answer as a PUT whose fields, hmac included, all travel in the query string.
     * accept becomes the text "true" or "false" through String.valueOf.
     */
    public void acceptDeviceShare(String userid, boolean accept, String token, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("share_token", token);
        normalMap.put("accept", String.valueOf(accept));
        // The signing key is the API key and secret joined by '&'. Every signed method here
        // rebuilds it inline the same way, so a change to its format must be repeated in each one.
        String secret = apiKey + "&" + apiSecret;
        RequestParams params = new RequestParams(normalMap);
        // params was built from normalMap before hmac is added, so the signature covers the four
        // fields but never the hmac entry itself.
        String hmac = signParams(normalMap, secret);
        params.put("hmac", hmac);
        String reqUrl = buildEncodedUrl("/v5/deviceshare/accept", params);
        httpClient.put(reqUrl, responseCallback);
    }

    /**
     * A POST with no separate body argument; every field, including hmac, is carried in the URL
     * from buildEncodedUrl. endtime and duration are forwarded as the caller's text, unchecked.
     */
    public void reportMemoMotion(String userid, String uid, String endtime, String duration,
                                 ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("uid", uid);
        normalMap.put("end_time", endtime);
        normalMap.put("duration", duration);
        String secret = apiKey + "&" + apiSecret;
        RequestParams signParams = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        signParams.put("hmac", hmac);
        String reqUrl = buildEncodedUrl("/v5/cloud/memomotion", signParams);
        httpClient.post(reqUrl, responseCallback);
    }

    /**
     * Signs one map but sends another. sortedMap holds the same seven fields as normalMap plus
     * checkPath and method, which enter only the signature and are never sent. Both maps list
     * their keys alphabetically, so a field added to one needs the same entry in the other, in the
     * same alphabetical place.
     */
    public void setVideoRecord(int videoRecordType, String userid, String uid, String endtime, String duration,
                               ResponseCallback responseCallback) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        sortedMap.put("checkPath", "/vas/hourglass/setVideoRecord");
        sortedMap.put("duration", duration);
        sortedMap.put("end_time", endtime);
        sortedMap.put("hlsType", String.valueOf(videoRecordType));
        sortedMap.put("method", "GET");
        sortedMap.put("newApiSign", "true");
        sortedMap.put("seq", "1");
        sortedMap.put("uid", uid);
        sortedMap.put("userid", userid);

        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("duration", duration);
        normalMap.put("end_time", endtime);
        normalMap.put("hlsType", String.valueOf(videoRecordType));
        normalMap.put("newApiSign", "true");
        normalMap.put("seq", "1");
        normalMap.put("uid", uid);
        normalMap.put("userid", userid);

        String secret = apiKey + "&" + apiSecret;
        RequestParams signParams = new RequestParams(normalMap);
        String hmac = signParams(sortedMap, secret);
        signParams.put("hmac", hmac);

        // Unlike the PUT and POST methods above, the params are passed to httpClient.get
        // separately, and the same path is then logged with them.
        String reqUrl = buildFullUrl("/vas/hourglass/setVideoRecord");
        httpClient.get(reqUrl, signParams, responseCallback);
        logRequestUrl("/vas/hourglass/setVideoRecord", signParams);
    }


    /**
     * Posts with the params as a separate argument, not in the URL. The path keeps its trailing
     * slash in both the request and the log line.
     */
    public void reportAgreementEvent(String userid, String logTime, String country, String agreementVersion, String appVersion, String phoneModel, int type,
                                     ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("userid", userid);
        normalMap.put("log_time", logTime);
        normalMap.put("country", country);
        normalMap.put("agreement_version", agreementVersion);
        normalMap.put("app_version", appVersion);
        normalMap.put("phone_model", phoneModel);
        normalMap.put("type", String.valueOf(type));
        normalMap.put("seq", "1");

        String secret = apiKey + "&" + apiSecret;

        // Signing before RequestParams exists gives the same result as signing after, because the
        // hmac is taken from normalMap and not from params.
        String hmac = signParams(normalMap, secret);
        RequestParams params = new RequestParams(normalMap);
        params.put("hmac", hmac);
        httpClient.post(buildFullUrl("/v5/agreement/event/"), params, responseCallback);
        logRequestUrl("/v5/agreement/event/", params);
    }

    /**
     * PUT with userid, friendid and name all in the query string; getFriends reads the same path
     * with GET.
     */
    public void addFriend(String userid, String friendid, String name, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("friendid", friendid);
        normalMap.put("name", name);
        String secret = apiKey + "&" + apiSecret;
        RequestParams params = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        params.put("hmac", hmac);
        String reqUrl = buildEncodedUrl("/v5/deviceshare/friends", params);
        httpClient.put(reqUrl, responseCallback);
    }

    /**
     * accessRight is forwarded as the caller's text; this method gives it no set of allowed
     * values.
     */
    public void setSharedAccessRight(String userid, String inviteeid, String uid, String accessRight, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("inviteeid", inviteeid);
        normalMap.put("uid", uid);
        normalMap.put("access_right", accessRight);
        String secret = apiKey + "&" + apiSecret;
        RequestParams params = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        params.put("hmac", hmac);
        String reqUrl = buildEncodedUrl("/v5/deviceshare/shareddetail", params);
        httpClient.put(reqUrl, responseCallback);
    }

    /**
     * memoIds is used twice: once appended as the last path segment, and once as a signed query
     * field. Both copies come from the one argument, so they always agree.
     */
    public void deleteMemoMotions(String userid, String memoIds, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("memoIds", memoIds);
        String secret = apiKey + "&" + apiSecret;
        RequestParams params = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        params.put("hmac", hmac);
        String reqUrl = buildEncodedUrl("/v5/cloud/memomotion/" + memoIds, params);
        httpClient.delete(reqUrl, responseCallback);
    }

    /**
     * The only request in this class with no signature: there is no seq, no secret and no hmac,
     * and appPlatform is fixed at "1".
     */
    public void getAppVersion(String appid, String appcode, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("appId", appid);
        normalMap.put("appCode", appcode);
        normalMap.put("appPlatform", "1");
        RequestParams params = new RequestParams(normalMap);
        String reqUrl = buildFullUrl("/vmanager/app/version");
        httpClient.get(reqUrl, params, responseCallback);
        logRequestUrl("/vmanager/app/version", params);
    }

    /**
     * Uses seq "0", where the other methods use "1". type and sub_type are sent as empty strings,
     * and those empty values are part of the signed map. The long times are written as decimal
     * text, e.g. startTime 1500 becomes "1500".
     */
    public void getDeleteAlertList(String userid, long startTime, long endTime, int limit, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "0");
        normalMap.put("userid", userid);
        normalMap.put("type", "");
        normalMap.put("sub_type", "");
        normalMap.put("from", String.valueOf(startTime));
        normalMap.put("to", String.valueOf(endTime));
        normalMap.put("limit", String.valueOf(limit));
        String secret = apiKey + "&" + apiSecret;
        RequestParams signParams = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        signParams.add("hmac", hmac);
        String reqUrl = buildFullUrl("/v5/alert/del_list");
        httpClient.get(reqUrl, signParams, responseCallback);
        logRequestUrl("/v5/alert/del_list", signParams);
    }

    /**
     * GET on the same path that updateOnlineStatePushFlag writes with PUT.
     */
    public void getOnlineStatePushProp(String userid, String uid, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("uid", uid);
        String secret = apiKey + "&" + apiSecret;
        String hmac = signParams(normalMap, secret);
        RequestParams signParams = new RequestParams(normalMap);
        signParams.put("hmac", hmac);
        String reqUrl = buildFullUrl("/v5/alert/online_state_push_prop");
        httpClient.get(reqUrl, signParams, responseCallback);
        logRequestUrl("/v5/alert/online_state_push_prop", signParams);
    }

    public void getFriends(String userid, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        String secret = apiKey + "&" + apiSecret;
        RequestParams signParams = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        signParams.put("hmac", hmac);
        String reqUrl = buildFullUrl("/v5/deviceshare/friends");
        httpClient.get(reqUrl, signParams, responseCallback);
        logRequestUrl("/v5/deviceshare/friends", signParams);
    }

    public void getShareInvitees(String userid, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        // history is added only when RegionManager.isChina() is true. Because it sits in the
        // signed map, it is covered by the hmac in that region and is absent from both the
        // signature and the request elsewhere.
        if (RegionManager.isChina()) {
            normalMap.put("history", "true");
        }
        String secret = apiKey + "&" + apiSecret;
        RequestParams signParams = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        signParams.put("hmac", hmac);
        String reqUrl = buildFullUrl("/v5/deviceshare/invitee/invitations");
        httpClient.get(reqUrl, signParams, responseCallback);
        logRequestUrl("/v5/deviceshare/invitee/invitations", signParams);
    }

    /**
     * Same pattern as getShareInvitees, but it adds a uid field and uses the invitor path instead
     * of the invitee one.
     */
    public void getShareInvitors(String userid, String uid, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("uid", uid);
        String secret = apiKey + "&" + apiSecret;
        RequestParams signParams = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        signParams.put("hmac", hmac);
        String reqUrl = buildFullUrl("/v5/deviceshare/invitor/invitations");
        httpClient.get(reqUrl, signParams, responseCallback);
        logRequestUrl("/v5/deviceshare/invitor/invitations", signParams);
    }

    public void searchLoginInfos(String userId, String language, long startTime, long endTime, int start, int rowCount, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userId);
        normalMap.put("search_phrase", language);
        // Numbers become text by string concatenation, e.g. start 0 and rowCount 20 give "0" and
        // "20".
        normalMap.put("start_time", "" + startTime);
        normalMap.put("end_time", "" + endTime);
        normalMap.put("start", "" + start);
        normalMap.put("row_count", "" + rowCount);

        String secret = apiKey + "&" + apiSecret;
        RequestParams params = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        // The sort field put just after this line is not in normalMap, so it is sent with the
        // request but is not part of the signed fields.
        params.put("hmac", hmac);


        //手工加入排序
        params.put("sort[loginTime]", "desc");


        String reqUrl = buildFullUrl("/v5/users/loginInfos/search");
        httpClient.get(reqUrl, params, responseCallback);
        logRequestUrl("/v5/users/loginInfos/search", params);
    }


    /**
     * 获取商城信息
     */
    public void getMallInfo(String userid, String region, ResponseCallback responseCallback) {
        // Asks for one fixed page: page "1" with page_size "20", both signed. Callers cannot
        // choose another page or size through this method.
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("region", region);
        normalMap.put("page", "1");
        normalMap.put("page_size", "20");
        String secret = apiKey + "&" + apiSecret;
        String hmac = signParams(normalMap, secret);
        RequestParams signParams = new RequestParams(normalMap);
        signParams.put("hmac", hmac);
        String reqUrl = buildFullUrl("/v5/mall");
        httpClient.get(reqUrl, signParams, responseCallback);
        logRequestUrl("/v5/mall", signParams);
    }

    public void getCloudMemoMotions(String userid, String uid, String startTime, String endTime, String states
            , String start, String limit, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("uid", uid);
        normalMap.put("start_time", startTime);
        normalMap.put("end_time", endTime);
        normalMap.put("states", states);
        normalMap.put("start", start);
        normalMap.put("limit", limit);
        // The filtered copy is what is both signed and wrapped in params. Whatever
        // removeEmptyEntries drops is therefore absent from both, and the signature keeps matching
        // the sent fields.
        LinkedHashMap<String, String> removedMap = removeEmptyEntries(normalMap);

        RequestParams params = new RequestParams(removedMap);
        String secret = apiKey + "&" + apiSecret;
        String hmac = signParams(removedMap, secret);
        params.put("hmac", hmac);
        String reqUrl = buildFullUrl("/v5/cloud/memomotions");
        httpClient.get(reqUrl, params, responseCallback);
        logRequestUrl("/v5/cloud/memomotions", params);
    }

    public void getVideoInfoList(String userid, String uid, String startTime, String endTime, String states
            , String start, String limit, ResponseCallback responseCallback) {

        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        // Unlike setVideoRecord, checkPath and method sit in the map that is both signed and sent,
        // so they also travel as query fields. Keys go in alphabetically: start, then start_time,
        // then states, because '_' sorts below 'e'.
        normalMap.put("checkPath", "/vas/hourglass/listVideoInfo");
        normalMap.put("end_time", endTime);
        normalMap.put("limit", limit);
        normalMap.put("method", "GET");
        normalMap.put("newApiSign", "true");
        normalMap.put("seq", "1");
        normalMap.put("start", start);
        normalMap.put("start_time", startTime);
        normalMap.put("states", states);
        normalMap.put("uid", uid);
        normalMap.put("userid", userid);

        LinkedHashMap<String, String> removedMap = removeEmptyEntries(normalMap);

        RequestParams params = new RequestParams(removedMap);

        String secret = apiKey + "&" + apiSecret;
        // Signed from removedMap, the same map params was built from, so optional fields dropped
        // by the filter leave the signature and the request together.
        String hmac = signParams(removedMap, secret);

        params.put("hmac", hmac);

        String fullUrl = buildFullUrl("/vas/hourglass/listVideoInfo");

        httpClient.get(fullUrl, params, responseCallback);
        logRequestUrl("/vas/hourglass/listVideoInfo", params);
    }


    /**
     * timestamp is taken as the caller's text and not generated here; like the two list methods
     * above, the fields pass through removeEmptyEntries before signing.
     */
    public void getPresignedUrl(String userid, String suffix, String timestamp, ResponseCallback responseCallback) {

        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("suffix", suffix);
        normalMap.put("timestamp", timestamp);

        LinkedHashMap<String, String> removedMap = removeEmptyEntries(normalMap);

        RequestParams params = new RequestParams(removedMap);

        String secret = apiKey + "&" + apiSecret;
        String hmac = signParams(removedMap, secret);

        params.put("hmac", hmac);

        String fullUrl = buildFullUrl("/v5/cloud/presigned_url");

        httpClient.get(fullUrl, params, responseCallback);
        logRequestUrl("/v5/cloud/presigned_url", params);
    }

    /**
     * GET on "/v5/agreement/event" without a trailing slash, whereas reportAgreementEvent posts to
     * the same path with one.
     */
    public void getAgreementEvent(String userid, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("userid", userid);
        normalMap.put("seq", "1");

        String secret = apiKey + "&" + apiSecret;
        String hmac = signParams(normalMap, secret);
        RequestParams params = new RequestParams(normalMap);
        params.put("hmac", hmac);
        httpClient.get(buildFullUrl("/v5/agreement/event"), params, responseCallback);
        logRequestUrl("/v5/agreement/event", params);
    }

    /**
     * DELETE with the params passed separately and logged, unlike deleteMemoMotions, which packs
     * them into the URL.
     */
    public void deleteAuth(String userid, ResponseCallback callback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        String secret = apiKey + "&" + apiSecret;
        String hmac = signParams(normalMap, secret);
        RequestParams params = new RequestParams(normalMap);
        params.put("hmac", hmac);
        httpClient.delete(buildFullUrl("/v5/auth/delete/"), params, callback);
        logRequestUrl("/v5/auth/delete/", params);
    }


    /**
     * 接受邀请
     */
    public void acceptInvitation(String userid, String token, ResponseCallback responseCallback) {
        // The token argument is sent under the key invitationid. The request is a DELETE on the
        // same path that inviteDeviceShare uses for its POST.
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("invitationid", token);
        String secret = apiKey + "&" + apiSecret;
        RequestParams params = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        params.put("hmac", hmac);
        String reqUrl = buildEncodedUrl("/v5/deviceshare/invite", params);
        httpClient.delete(reqUrl, responseCallback);
    }


    /**
     * 搜索用户信息
     */
    public void searchUsers(String userid, String accountId, String mobile, String email, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        // accountid, mobile and email are each added only when TextUtils.isEmpty is false, that
        // is, when the value is non-null and non-empty. Any mix of them may go out; if all three
        // are empty, only seq and userid are signed and sent.
        if (!TextUtils.isEmpty(accountId)) {
            normalMap.put("accountid", accountId);
        }
        if (!TextUtils.isEmpty(mobile)) {
            normalMap.put("mobile", mobile);
        }
        if (!TextUtils.isEmpty(email)) {
            normalMap.put("email", email);
        }
        String secret = apiKey + "&" + apiSecret;
        RequestParams signParams = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        signParams.put("hmac", hmac);
        String reqUrl = buildFullUrl("/v5/users/search");
        httpClient.get(reqUrl, signParams, responseCallback);
        logRequestUrl("/v5/users/search", signParams);
    }


    public void inviteDeviceShare(String userId, String uid, String language, String region, int type,
                                  String shareToId, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userId);
        normalMap.put("uid", uid);
        // language, region and share_to_id are optional in the same way, while type is always sent
        // as decimal text, e.g. 2 becomes "2". All fields end up in the URL of the POST.
        if (!TextUtils.isEmpty(language)) {
            normalMap.put("language", language);
        }
        if (!TextUtils.isEmpty(region)) {
            normalMap.put("region", region);
        }
        normalMap.put("type", "" + type);
        if (!TextUtils.isEmpty(shareToId)) {
            normalMap.put("share_to_id", shareToId);
        }
        String secret = apiKey + "&" + apiSecret;
        RequestParams signParams = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        signParams.put("hmac", hmac);
        String reqUrl = buildEncodedUrl("/v5/deviceshare/invite", signParams);
        httpClient.post(reqUrl, responseCallback);
    }

    public void updateOnlineStatePushFlag(String userId, String uid, int state, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userId);
        normalMap.put("uid", uid);
        // The int state is sent under the key flag as text, e.g. 1 becomes "1". The hmac then goes
        // into the query string that buildEncodedUrl builds for the PUT.
        normalMap.put("flag", "" + state);
        String secret = apiKey + "&" + apiSecret;
        RequestParams signParams = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        signParams.add("hmac", hmac);
        String fullUrl = buildEncodedUrl("/v5/alert/online_state_push_prop", signParams);
        httpClient.put(fullUrl, responseCallback);
    }

    public void updateUserProfile(String userid, boolean isOpen, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        // name, img, mobile, first_name and last_name go out as empty strings and are signed as
        // such. adpushflag is "1" when isOpen is true and "0" when it is false.
        normalMap.put("name", "");
        normalMap.put("img", "");
        normalMap.put("mobile", "");
        normalMap.put("first_name", "");
        normalMap.put("last_name", "");
        normalMap.put("adpushflag", !isOpen ? "0" : "1");
        String secret = apiKey + "&" + apiSecret;
        String hmac = signParams(normalMap, secret);
        RequestParams signParams = new RequestParams(normalMap);

        signParams.put("hmac", hmac);
        String reqUrl = buildEncodedUrl("/v5/users/prop", signParams);
        httpClient.put(reqUrl, responseCallback);
    }

    /**
     * PUT with every field in the query string to /v5/cloud/memomotions, the same path
     * getCloudMemoMotions reads with GET.
     */
    public void updateMemoMotionState(String userId, String memoMotionIds, String state, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userId);
        normalMap.put("uid", memoMotionIds);
        normalMap.put("state", state);
        RequestParams signParams = new RequestParams(normalMap);
        String secret = apiKey + "&" + apiSecret;
        String hmac = signParams(normalMap, secret);
        signParams.put("hmac", hmac);
        String fullUrl = buildEncodedUrl("/v5/cloud/memomotions", signParams);
        httpClient.put(fullUrl, responseCallback);
    }

    public void stopVideoRecord(String userid, String videoId, String state, ResponseCallback responseCallback) {
        // A TreeMap keeps its keys in natural String order whatever the insertion order:
        // checkPath, method, newApiSign, seq, state, userid, videoId. That sorted map is what
        // signSortedParams signs. checkPath and method are both signed and sent here.
        TreeMap<String, String> sortedMap = new TreeMap<>();
        sortedMap.put("checkPath", "/vas/hourglass/stop");
        sortedMap.put("newApiSign", "true");
        sortedMap.put("method", "PUT");
        sortedMap.put("seq", "1");
        sortedMap.put("state", state);
        sortedMap.put("userid", userid);
        sortedMap.put("videoId", videoId);
        RequestParams signParams = new RequestParams(sortedMap);
        String secret = apiKey + "&" + apiSecret;
        String hmac = signSortedParams(sortedMap, secret);
        signParams.put("hmac", hmac);
        String fullUrl = buildEncodedUrl("/vas/hourglass/stop", signParams);
        // Every parameter rides in fullUrl; null is passed for body params.
        httpClient.put(fullUrl, null, responseCallback);
    }

    /**
     * Sent as a GET with separate params, like the query methods, and logged afterwards.
     */
    public void updateIpcState(String userId, String uid, String state, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userId);
        normalMap.put("uid", uid);
        normalMap.put("state", state);
        String secret = apiKey + "&" + apiSecret;
        RequestParams params = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        params.put("hmac", hmac);

        String reqUrl = buildFullUrl("/v5/users/ipc/state");
        httpClient.get(reqUrl, params, responseCallback);
        logRequestUrl("/v5/users/ipc/state", params);
    }


    public void getShareRecord(String userid, String uid, ResponseCallback responseCallback) {
        LinkedHashMap<String, String> normalMap = new LinkedHashMap<>();
        normalMap.put("seq", "1");
        normalMap.put("userid", userid);
        normalMap.put("uid", uid);
        String secret = apiKey + "&" + apiSecret;
        RequestParams signParams = new RequestParams(normalMap);
        String hmac = signParams(normalMap, secret);
        signParams.put("hmac", hmac);
        String reqUrl = buildEncodedUrl("/v5/deviceshare/record", signParams);
        String fullUrl = buildFullUrl("/v5/deviceshare/record");

        // Posts to the bare URL from buildFullUrl with the signed params as a separate argument;
        // unlike most calls with separate params, it writes no request log.
        httpClient.post(fullUrl, signParams, responseCallback);
    }
}
