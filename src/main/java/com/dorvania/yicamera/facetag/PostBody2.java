package com.dorvania.yicamera.facetag;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.syvolin.base.http.hmac.HmacCalculator;

import java.util.TreeMap;

public abstract class PostBody2 {
    private static final String TAG = "PostBody";
    static com.google.gson.e_2 gson;
    @Expose
    public String seq = "1";
    @Expose
    public String timestamp = "";
    @Expose
    public String hmac = "";
    @Expose
    public String userid = "";

    static {
        com.google.gson.f_2 builder = new com.google.gson.f_2();
        builder.c();
        gson = builder.b();
    }

    public void calcHmac(String userid2, String hmacKey) {
        this.userid = userid2;
        this.timestamp = String.valueOf(System.currentTimeMillis());
        TreeMap map = new TreeMap<>();
        com.google.gson.m jsonObject = gson.A(this, getClass()).g();
        jsonObject.F("hmac");
        for (String key : jsonObject.E()) {
            map.put(key, jsonObject.B(key).l());
        }
        Log.d(TAG, "map keys are " + map.keySet());
        this.hmac = HmacCalculator.calculate(map, hmacKey);
    }

    public void calcHmacWithoutArgs(String userid2, String hmacKey, String... args) {
        this.userid = userid2;
        this.timestamp = String.valueOf(System.currentTimeMillis());
        TreeMap map = new TreeMap<>();
        com.google.gson.m jsonObject = gson.A(this, getClass()).g();
        jsonObject.F("hmac");
        for (String arg : args) {
            jsonObject.F(arg);
        }
        for (String key : jsonObject.E()) {
            map.put(key, jsonObject.B(key).l());
        }
        Log.d(TAG, "map keys are " + map.keySet());
        this.hmac = HmacCalculator.calculate(map, hmacKey);
    }
}
