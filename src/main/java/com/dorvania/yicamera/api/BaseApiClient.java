/*
 * Builds request parameter maps for cloud endpoints and resolves each endpoint path to a regional
 * base address through ServerUrls. It then hands the request to the single static HttpClient,
 * which every instance and subclass shares. Results come back only through the ResponseCallback
 * passed in. Subclasses such as LogUploadClient reuse the key and secret stored here to sign their
 * parameter maps with signParams before posting.
 */
package com.dorvania.yicamera.api;

import android.os.Build;
import android.text.TextUtils;

import com.dorvania.yicamera.net.request.RequestParams;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.util.HmacSha1Util;
import com.syvolin.log.AntsLog;

import java.util.LinkedHashMap;
import java.util.TreeMap;

public class BaseApiClient {

    /**
     * Static, so every client object and subclass sends through this one HttpClient.
     */
    protected static HttpClient httpClient = new HttpClient();

    /**
     * Stays null under the no-argument constructor; LogUploadClient joins key and secret into its
     * HMAC key, so a null here becomes the text null in that key.
     */
    protected String apiKey;
    protected String apiSecret;

    public BaseApiClient() {
    }

    public BaseApiClient(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    /**
     * Prefixes the path with the base address ServerUrls picks for the current region, e.g.
     * /v5/app/config in the USA becomes usUrl followed by that path.
     */
    protected String buildFullUrl(String relativePath) {
        return ServerUrls.buildUrl(relativePath);
    }

    /**
     * Only logs the URL as buildPostUrl renders it with the parameters appended; it sends nothing
     * and is called after the request has been queued.
     */
    protected void logRequestUrl(String relativePath, RequestParams params) {
        AntsLog.d("url", HttpClient.buildPostUrl(true, buildFullUrl(relativePath), params));
    }

    /**
     * Unlike logRequestUrl, this renders the query with toGetParams and returns the string, so it
     * can serve as a GET address.
     */
    public String buildEncodedUrl(String relativePath, RequestParams params) {
        String url = HttpClient.buildGetUrl(true, buildFullUrl(relativePath), params);
        AntsLog.d("EncodedUrl", url);
        return url;
    }

    /**
     * Returns a new map, in the same insertion order, holding only entries whose value is neither
     * null nor empty; e.g. {a=1, b=, c=null} yields {a=1}. The input map is not modified.
     */
    protected LinkedHashMap<String, String> removeEmptyEntries(LinkedHashMap<String, String> entries) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (String s : entries.keySet()) {
            if (!(TextUtils.isEmpty(entries.get(s)))) {
                result.put(s, entries.get(s));
            }
        }
        return result;
    }

    public void  fetchAppConfig(
            String userId,
            String version,
            String isdogfood,
            String location,
            String language,
            final ResponseCallback callback) {
        LinkedHashMap<String, String> dict = new LinkedHashMap<>();
        // userid, version and isdogfood are sent together and only when a user id exists; location
        // and language are always put, even when null.
        if (!TextUtils.isEmpty(userId)) {
            dict.put("userid", userId);
            dict.put("version", version);
            dict.put("isdogfood", isdogfood);
        }
        dict.put("location", location);
        dict.put("language", language);

        RequestParams params = new RequestParams(dict);
        httpClient.postWithParams(buildFullUrl("/v5/app/config"), params, callback);
        logRequestUrl("/v5/app/config", params);
    }

    protected void postRequest(String url, RequestParams params, final ResponseCallback callback) {
        httpClient.postWithParams(url, params, callback);
    }

    public void login(String appId, String cc, String nickname, String avatar,
                      String auth, String accessToken, String refreshToken,String pushType,
                      String pushSN, String openId,
                      final ResponseCallback callback) {
        LinkedHashMap<String, String> dict = new LinkedHashMap<String, String>();
        dict.put("seq", "1");
        dict.put("code", cc);
        dict.put("name", nickname);
        dict.put("type", appId);
        dict.put("img", avatar);
        dict.put("token", auth);
        dict.put("reftoken", accessToken);
        dict.put("expires", refreshToken);
        dict.put("key",pushType);
        dict.put("value",pushSN);
        // email is left out entirely, not sent empty, when openId is null or empty.
        if (!TextUtils.isEmpty(openId)) {
            dict.put("email",openId);
        }
        dict.put("dev_name", Build.BRAND);
        dict.put("dev_type", Build.MODEL);
        dict.put("dev_os_version", "Android " + Build.VERSION.RELEASE);

        RequestParams params = new RequestParams(dict);
        httpClient.postWithParams(buildFullUrl("/v2/auth/login"), params, callback);

        // login params carry tokens, so only the URL is logged
        logRequestUrl("/v2/auth/login", null);
    }

    /**
     * Joins each entry as key=value with & in the map's insertion order, drops the leading &, and
     * passes that text with secretKey to HmacSha1Util.hmacSha1Debug. For {seq=1, userid=42} the
     * signed text is seq=1&userid=42. A null value appears as the text null, and a null or empty
     * map signs the empty string.
     */
    public String signParams(LinkedHashMap<String, String> params, String secretKey) {
        String signString = "";
        if (params != null) {
            for (String key : params.keySet()) {
                signString += "&" + key + "=" + params.get(key);
            }
        }
        return HmacSha1Util.hmacSha1Debug(signString.length() > 0 ? signString.substring(1) : signString, secretKey);
    }

    /**
     * Same joining as signParams, but a TreeMap iterates keys in ascending order, so {b=2, a=1}
     * signs a=1&b=2 whatever order the entries were added in.
     */
    public String signSortedParams(TreeMap<String, String> params, String secretKey) {
        String signString = "";
        if (params != null) {
            for (String key : params.keySet()) {
                signString += "&" + key + "=" + params.get(key);
            }
        }
        return HmacSha1Util.hmacSha1Debug(signString.length() > 0 ? signString.substring(1) : signString, secretKey);
    }
}
