/*
 * Base for signed request bodies. It serializes the body's exposed fields, drops the hmac field
 * and any caller-named keys, sorts the rest by key and stores the HMAC computed over them.
 */
package com.dorvania.yicamera.facetag;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.syvolin.base.http.ApiHeaders;

import java.util.TreeMap;

public abstract class PostBody2 {
    private static final String TAG = "PostBody";
    static com.google.gson.Gson gson;
    @Expose
    public String seq = "1";
    @Expose
    public String timestamp = "";
    @Expose
    public String hmac = "";
    @Expose
    public String userid = "";

    static {
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        // Only @Expose fields are serialized, including those declared in subclasses.
        gson = builder.create();
    }

    public void calcHmac(String userId, String hmacKey) {
        this.userid = userId;
        // userid and timestamp are set before serializing so that both enter the signed map.
        this.timestamp = String.valueOf(System.currentTimeMillis());
        TreeMap map = new TreeMap<>();
        com.google.gson.JsonObject jsonObject = gson.toJsonTree(this, getClass()).getAsJsonObject();
        // Removed so the previous signature is not part of its own input. Gson also omits null
        // fields by default, so nulls are not signed.
        jsonObject.remove("hmac");
        for (String key : jsonObject.keySet()) {
            // Each value is flattened with getAsString, which throws for a nested JSON object.
            map.put(key, jsonObject.get(key).getAsString());
        }
        Log.d(TAG, "map keys are " + map.keySet());
        this.hmac = ApiHeaders.helper.computeHmac(map, hmacKey);
    }

    public void calcHmacWithoutArgs(String userId, String hmacKey, String... args) {
        this.userid = userId;
        this.timestamp = String.valueOf(System.currentTimeMillis());
        TreeMap map = new TreeMap<>();
        com.google.gson.JsonObject jsonObject = gson.toJsonTree(this, getClass()).getAsJsonObject();
        jsonObject.remove("hmac");
        for (String arg : args) {
            jsonObject.remove(arg);
        }
        for (String key : jsonObject.keySet()) {
            map.put(key, jsonObject.get(key).getAsString());
        }
        Log.d(TAG, "map keys are " + map.keySet());
        this.hmac = ApiHeaders.helper.computeHmac(map, hmacKey);
    }
}
