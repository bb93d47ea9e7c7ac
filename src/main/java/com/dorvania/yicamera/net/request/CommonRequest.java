/*
 * Static factories for DELETE, GET, POST and PUT OkHttp requests. The two app header values are
 * static and stay empty strings until setAppInfo runs, which HttpClientFactory.registerYiHeaders
 * does. The country code header is read from RegionManager each time a request is built. DELETE,
 * GET with parameters, and PUT put their parameters in the query string, and POST puts them in a
 * form body.
 */
package com.dorvania.yicamera.net.request;

import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.log.AntsLog;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Builds OkHttp requests. Every request carries User-Agent, x-syvolin-appCountryCode and
 * x-syvolin-appVersion headers.
 */
public class CommonRequest {
    /**
     * Both start empty, so requests built before setAppInfo send empty header values.
     */
    private static String appVersion = "";
    private static String userAgent = "";

    public CommonRequest() {

    }


    public static Request newDeleteRequest(String url, RequestParams params) {
        String paramUrl = url;
        if (params != null) {
            String paramsStr = params.toQueryString();
            // The url must be a well-formed http or https URL, because HttpUrl.parse returns null
            // for anything else.
            HttpUrl httpUrl = HttpUrl.parse(url);
            // query() replaces any query already in url. Example: /p?a=1 with parameters b=2 ends
            // with only b=2.
            httpUrl = httpUrl.newBuilder().query("" + paramsStr).build();
            paramUrl = httpUrl.toString();
        }
        AntsLog.d("CommonRequest", "Delete url:" + paramUrl);
        return new Request.Builder()
                .url(paramUrl)
                .delete()
                .addHeader("User-Agent", userAgent)
                .addHeader("x-syvolin-appCountryCode", RegionManager.getCountryCode())
                .addHeader("x-syvolin-appVersion", appVersion)
                .build();
    }

    /**
     * No method is set, so the builder's default GET is used, and the url is sent exactly as
     * given.
     */
    public static Request newGetRequest(String url) {
        return new Request.Builder()
                .url(url)
                .addHeader("User-Agent", userAgent)
                .addHeader("x-syvolin-appCountryCode", RegionManager.getCountryCode())
                .addHeader("x-syvolin-appVersion", appVersion)
                .build();
    }

    public static Request newParamGetRequest(String url, RequestParams params) {
        String paramUrl = url;
        if (params != null) {
            String paramsStr = params.toQueryString();
            HttpUrl httpUrl = HttpUrl.parse(url);
            httpUrl = httpUrl.newBuilder().query("" + paramsStr).build();
            paramUrl = httpUrl.toString();
        }
        AntsLog.d("CommonRequest", "Get url:" + paramUrl);
        return new Request.Builder()
                .url(paramUrl)
                .get()
                .addHeader("User-Agent", userAgent)
                .addHeader("x-syvolin-appCountryCode", RegionManager.getCountryCode())
                .addHeader("x-syvolin-appVersion", appVersion)
                .build();
    }

    public static Request newPostRequest(String url, RequestParams params) {
        FormBody body;
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            // Reads paramMap directly. FormBody URL-encodes each key and value, and null params
            // give an empty body.
            for (Map.Entry<String, String> entry : params.paramMap.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        body = builder.build();
        AntsLog.d("CommonRequest", "Post url:" + url + ",post:" + body.toString());
        return new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("User-Agent", userAgent)
                .addHeader("x-syvolin-appCountryCode", RegionManager.getCountryCode())
                .addHeader("x-syvolin-appVersion", appVersion)
                .build();

    }

    public static Request newPutRequest(String url, RequestParams params) {
        String paramUrl = url;
        if (params != null) {
            String paramsStr = params.toQueryString();
            HttpUrl httpUrl = HttpUrl.parse(url);
            httpUrl = httpUrl.newBuilder().query("" + paramsStr).build();
            paramUrl = httpUrl.toString();
        }
        AntsLog.d("CommonRequest", "Put url:" + paramUrl);
        return new Request.Builder()
                .url(paramUrl)
                .put(new FormBody.Builder().build())
                .addHeader("User-Agent", userAgent)
                .addHeader("x-syvolin-appCountryCode", RegionManager.getCountryCode())
                .addHeader("x-syvolin-appVersion", appVersion)
                .build();
    }

    /**
     * The first argument becomes x-syvolin-appVersion and the second User-Agent. Only requests
     * built after this call carry the new values.
     */
    public static void setAppInfo(String appVersion, String userAgent) {
        CommonRequest.appVersion = appVersion;
        CommonRequest.userAgent = userAgent;
    }

}
