/*
 * Decrypts a packet whose first four bytes give the plain data length, then zeroes the decrypted
 * bytes that lie past that length.
 */
package com.dorvania.yicamera.util;

import com.tutk.IOTC.Packet;

import java.util.Arrays;

public class EncryptedPacketUtils {

    public static byte[] decryptPacket(byte[] rawData, String key) {
        String currentKey;
        // Only the first 16 characters are used; for example, a 20-character key keeps characters
        // 0 to 15. A null key throws here, outside the try.
        if (key.length() > 16) {
            currentKey = key.substring(0, 16);
        } else {
            currentKey = key;
        }
        try {
            int dataLength = Packet.byteArrayToInt(rawData, 0, false);
            byte[] decryptData = AesDecryptUtils.decrypt(rawData, 4, rawData.length - 4, currentKey);
            if ((decryptData != null) && (dataLength < decryptData.length)) {
                // With 32 decrypted bytes and a length of 20, bytes 20 to 31 become 0 and the
                // array keeps its 32-byte size.
                Arrays.fill(decryptData, dataLength, decryptData.length, (byte) 0);
            }
            return decryptData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
