package com.syvolin.base.http.crypto;

import android.util.Base64;

/**
 * Text form of a signature's bytes: Base64, on one line.
 */
public class ByteEncoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
