package com.syvolin.babycam.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.syvolin.base.http.ApiHeaders;

import java.util.Map;
import java.util.TreeMap;

/**
 * Signed JSON body of a baby-service post. calcHmac fills userid and timestamp, then signs every
 * exposed field but hmac itself, sorted by name (k1=v1&k2=v2...), with the given key.
 */
public abstract class PostBody {
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Expose
    public String seq = "1";
    @Expose
    public String timestamp = "";
    @Expose
    public String hmac = "";
    @Expose
    public String userid = "";

    public void calcHmac(String userid, String hmacKey) {
        this.userid = userid;
        this.timestamp = String.valueOf(System.currentTimeMillis());
        JsonObject json = gson.toJsonTree(this, getClass()).getAsJsonObject();
        json.remove("hmac");
        TreeMap<String, String> map = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            map.put(entry.getKey(), entry.getValue().getAsString());
        }
        this.hmac = ApiHeaders.helper.computeHmac(map, hmacKey);
    }
}
