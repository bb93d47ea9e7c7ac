/*
 * Computes HMAC-SHA1 over UTF-8 text and returns the raw MAC encoded by ByteEncoder as a string.
 * signWithSalt guards its inputs and logs the data and signature at debug level. signAndLog signs
 * with no guards. Both delegate to hmacSha1, which returns an empty string on any exception.
 */
package com.syvolin.base.http.crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.syvolin.base.log.AppLogger;

/**
 * 使用Hmac sha1的加密方法，加密密钥为encryptKey
 */

public class HmacSha1Util {

    /**
     * 使用盐值签名，盐值为空时使用默认盐值
     */
    public static String signWithSalt (String data, String encryptKey) {

        String resultSign = "";
        String beforeEncrypt = data;

        // Null or empty data yields an empty string without computing a MAC.
        if (beforeEncrypt == null || "".equals(beforeEncrypt)) {
            return "";
        }

        // A null or empty key falls back to a fixed built-in key.
        if (encryptKey == null || "".equals(encryptKey)) {
            encryptKey = "YOUR_DEFAULT_HMAC_SALT";
        }
        resultSign = hmacSha1(encryptKey, beforeEncrypt);
        AppLogger.debugNoTag("HmacSha1 before:" + beforeEncrypt + ", after:" + resultSign);

        return resultSign;
    }

    public static String signAndLog(String stringToSign, String encryptKey) {
        String resultSign = hmacSha1(encryptKey, stringToSign);

        AppLogger.debugNoTag("HmacSha1 data:" + stringToSign + "\nresult:");

        return resultSign;
    }

    /**
     * Hmac sha1加密法
     */
    public static String hmacSha1(String encryptKey, String encryptText) {

        String resultSign = "";
        try {
            byte[] byteKey = encryptKey.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(byteKey, "HmacSHA1");

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(encryptText.getBytes("UTF-8"));

            resultSign = new String(ByteEncoder.encode(rawHmac));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSign;
    }
}
