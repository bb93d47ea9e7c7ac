/*
 * Decrypts a byte range with AES in ECB mode without padding, using the ASCII bytes of a string
 * key; any failure in building the cipher or in decrypting is printed and returned as null.
 */
package com.dorvania.yicamera.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptUtils {

    public static byte[] decrypt(byte[] array, int offset, int length, String key) {
        try {
            // A fresh cipher is built on each call. If setup failed, the holder's cipher is null
            // and this line throws, and the catch turns that into null. With NoPadding, length
            // must be a multiple of 16 or doFinal throws.
            return createCipher(key).cipher.doFinal(array, offset, length);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                return null;
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        }
    }

    private static CipherHolder createCipher(String key) {
        Cipher c = null;

        try {
            // AES accepts only 16, 24 or 32 key bytes, so a key of any other length makes init
            // throw and leaves c null.
            byte[] raw = key.getBytes("ASCII");
            SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
            c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CipherHolder(key, c);
    }

    static class CipherHolder {
        public Cipher cipher;

        public CipherHolder(String key, Cipher cipher) {
            this.cipher = cipher;
        }
    }
}
