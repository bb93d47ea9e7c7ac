package com.syvolin.base.util;

/** SecureUrl under the name some screens call: wraps an encrypted file's address with its nonce. */
public final class SecurityHttpUtil {

    private SecurityHttpUtil() {
    }

    /** The "shttp://" address that the image loader decrypts with the nonce (see SecureUrl). */
    public static String wrapUrl(String url, String nonce) {
        return SecureUrl.buildSecureUrl(url, nonce);
    }
}
