package com.syvolin.camera.util;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks).
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
