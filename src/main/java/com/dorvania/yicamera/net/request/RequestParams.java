package com.dorvania.yicamera.net.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in the order they were put. CommonRequest reads paramMap for form bodies and
 * toQueryString for query strings; the api clients append toGetParams / toPostParams to URLs.
 */
public class RequestParams {
    public final LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();

    public RequestParams() {
    }

    public RequestParams(Map<String, String> source) {
        if (source != null) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            paramMap.put(key, value);
        }
    }

    public void add(String key, String value) {
        put(key, value);
    }

    public void addParam(String key, String value) {
        put(key, value);
    }

    public void setParam(String key, String value) {
        put(key, value);
    }

    /** "k=v&k2=v2" with values as they are; OkHttp's HttpUrl.Builder.query encodes them. */
    public String toQueryString() {
        return join(false);
    }

    /** "k=v&k2=v2" with URL-encoded values, for appending to a URL by hand. */
    public String toGetParams() {
        return join(true);
    }

    public String toPostParams() {
        return join(true);
    }

    private String join(boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(encode ? encode(entry.getValue()) : entry.getValue());
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public String toString() {
        return join(false);
    }
}
