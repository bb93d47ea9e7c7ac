package com.dorvania.yicamera.util;

import android.net.Uri;
import android.util.Pair;

import com.syvolin.camera.util.Base64;

public class ShttpUrlCodec {

    public static Pair<String, String> decode(String content) {
        Uri uri = Uri.parse(content);
        String uid = new String(Base64.decode(uri.getQueryParameter("origin")));
        String secret = uri.getQueryParameter("secret");
        return new Pair<>(uid, secret);
    }

    public static String encode(String uid, String secret) {
        // The uid bytes come from the platform default charset, and decode reads back the same two
        // parameters written here.
        return "shttp://local?secret=" + secret + "&origin=" + new String(Base64.encode(uid.getBytes()));
    }
}
