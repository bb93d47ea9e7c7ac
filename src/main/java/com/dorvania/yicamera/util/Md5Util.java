/*
 * Computes MD5 digests of byte arrays and files and renders them as lowercase hex.
 * bytesToHexString and toHex are two independent hex encoders, one for file digests and one for
 * in-memory digests, and both produce two characters per byte.
 */
package com.dorvania.yicamera.util;

import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * Indexed by a 4-bit value 0 to 15 to get its lowercase hex character.
     */
    protected static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    static {
        // Probes once at class load whether the MD5 provider exists, only to log when it is
        // missing; each method still asks for its own MessageDigest.
        try {
            MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            AntsLog.e("MD5FileUtil messagedigest init_failed", e.getMessage());
        }
    }

    private static void appendHexPair(byte bt, StringBuffer hexString) {
        // Masking with 0xf0 drops the sign extension of negative bytes: byte 0xAB (-85) gives
        // 0xA0, shifted to 10, so 'a', and the low nibble 11 gives 'b'.
        char c0 = HEX_DIGITS[(bt & 0xf0) >> 4];
        char c1 = HEX_DIGITS[bt & 0xf];
        hexString.append(c0);
        hexString.append(c1);
    }

    private static String toHex(byte[] bArray) {
        return toHexRange(bArray, 0, bArray.length);
    }

    private static String toHexRange(byte[] bArray, int start, int end) {
        StringBuffer sb = new StringBuffer(end * 2);
        // The loop runs from start through start + end, and the buffer is sized for end * 2
        // characters.
        for (int i = start, n = start + end; i < n; i++) {
            appendHexPair(bArray[i], sb);
        }
        return sb.toString();
    }

    public static String bytesToHexString(byte[] bArray) {
        String sb = "";
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255; a value such as 0x0F gives
            // "f", which is padded to "0f" so every byte takes two characters.
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() == 1)
                sb = sb + "0";
            sb = sb + sTemp;
            if (i < bArray.length - 1)
                sb = "" + sb;
        }
        return sb;
    }

    public static String fileMd5(File f) {
        String strResult = "";
        DigestInputStream dis = null;
        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(f);
            // DigestInputStream feeds every byte read into md, so reading to the end is all that
            // is needed to hash the file.
            dis = new DigestInputStream(fis, md);
            byte[] buffer = new byte[256 * 1024];
            // Reads in 256 KiB chunks and discards the data; the loop stops at end of stream,
            // where read returns -1.
            while (dis.read(buffer) > 0)
                ;
            md = dis.getMessageDigest();
            byte[] result = md.digest();
            strResult = bytesToHexString(result);
        } catch (Exception ex) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return strResult;
    }

    public static String md5Hex(byte[] data) {
        return toHex(md5Digest(data));
    }

    public static byte[] md5Digest(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // Callers get null when MD5 is unavailable.
            return null;
        }
    }

}
