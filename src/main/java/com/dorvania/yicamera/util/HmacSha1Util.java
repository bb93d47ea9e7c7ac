/*
 * Computes an HMAC-SHA1 over a string and returns the digest Base64-encoded. hmacSha1WithSalt adds
 * defaults for empty input and hmacSha1Debug logs its result, and both funnel into hmacSha1Base64.
 */
package com.dorvania.yicamera.util;

import android.text.TextUtils;

import com.syvolin.camera.util.Base64;
import com.syvolin.log.AntsLog;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Util {

    /**
     * Empty or null data returns "" without hashing, and an empty salt is replaced by the class
     * default before it becomes the HMAC key.
     */
    public static String hmacSha1WithSalt(String data, String salt) {
        String stringSHA1;
        if (TextUtils.isEmpty(data)) {
            stringSHA1 = "";
        } else {
            if (TextUtils.isEmpty(salt)) {
                salt = "<HMAC_DEFAULT_SALT>";
            }
            stringSHA1 = hmacSha1Base64(salt, data);
            AntsLog.d("HmacSha1", "before:" + data + ", after:" + stringSHA1);
        }
        return stringSHA1;
    }

    /**
     * HmacSha1加密
     */
    public static String hmacSha1Debug(String encryptText, String encryptKey) {
        // The argument order flips here: the text comes first, while hmacSha1Base64 takes the key
        // first.
        String result = hmacSha1Base64(encryptKey, encryptText);
        AntsLog.d("HmacSha1", "data:" + encryptText + "\nresult:" + result);
        return result;
    }

    /**
     * HmacSha1加密返回Base64后的字符串
     */
    public static String hmacSha1Base64(String encryptKey, String encryptText) {
        String string = "";
        try {
            byte[] data = encryptKey.getBytes("UTF-8");
            SecretKeySpec secretKey = new SecretKeySpec(data, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);

            byte[] text = encryptText.getBytes("UTF-8");
            byte[] result = mac.doFinal(text);
            byte[] base64 = Base64.encode(result);
            // The encoded bytes are decoded with the platform default charset; on any exception
            // the method returns the initial empty string.
            string = new String(base64);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }
}
