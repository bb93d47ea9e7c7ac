package com.syvolin.base.util;

import android.util.Base64;

/**
 * The encoding of an address inside a secure url: URL-safe Base64 on one line.
 */
public class SecureCodec {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
