/*
 * Holds an AES key and decrypts whole buffers with it in ECB mode with PKCS7 padding, passing any
 * error on to the caller.
 */
package com.dorvania.yicamera.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {

    private String transformation = "AES/ECB/PKCS7Padding";
    private SecretKey secretKey;

    public AesDecryptor(byte[] key) {
        // 根据密钥生成AES密钥
        secretKey = new SecretKeySpec(key, "AES");
    }

    public byte[] decrypt(byte[] encryptedData) throws Exception {
        try {
            // A new Cipher is made on every call, so calls never share cipher state.
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            throw e;
        }
    }
}
