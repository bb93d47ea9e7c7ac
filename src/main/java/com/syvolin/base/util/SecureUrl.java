package com.syvolin.base.util;

import android.net.Uri;
import android.util.Pair;

public class SecureUrl {

    /**
     * 解析安全协议.
     *
     * @param secureUrl 安全协议 url
     * @return first:{@link String} 原始地址 second:{@link String} secret 参数
     */
    public static Pair<String, String> parseSecureUrl(String secureUrl) {
        // The "origin" parameter must hold the SecureCodec-encoded original address; "secret" is
        // returned as given, or null if absent.
        Uri uri = Uri.parse(secureUrl);
        String originUrl = new String(SecureCodec.decode(uri.getQueryParameter("origin")));
        String allowCORS = uri.getQueryParameter("secret");
        return new Pair<>(originUrl, allowCORS);
    }

    /**
     * 构建安全协议 url.
     *
     * @param originUrl 原始地址
     * @param noCORS    secret 参数
     * @return 安全协议 url
     */
    public static String buildSecureUrl(String originUrl, String noCORS) {
        // This is the inverse of parseSecureUrl. Encoding here and decoding there both use the
        // platform default charset.
        return "shttp://local?secret=" + noCORS + "&origin=" + new String(SecureCodec.encode(originUrl.getBytes()));
    }
}
