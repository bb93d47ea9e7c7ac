/*
 * Gives one shared signer that computes an HMAC-SHA256 of a string with the key held in secretKey
 * and returns it Base64-encoded on a single line.
 */
package com.dorvania.yicamera.util;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {

    private static HmacSigner instance;
    private String secretKey = "YOUR_HMAC_SECRET_KEY";

    private HmacSigner() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static HmacSigner getInstance() {
        if (instance == null) {
            instance = new HmacSigner();
        }
        return instance;

    }

    public String sign(String originContent) {
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secretKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The content is encoded with the platform default charset, while the key is encoded as
        // UTF-8; a failed Mac setup has already returned null before this line.
        byte[] bytes = mac.doFinal(originContent.getBytes());
        return new String(Base64.encode(bytes, Base64.NO_WRAP));
    }
}
