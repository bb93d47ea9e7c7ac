/*
 * Stand-in for the TUTK SDK's Packet helper (com.tutk.IOTC.Packet): int <-> byte[] conversions.
 */
package com.tutk.IOTC;

public class Packet {

    public static int byteArrayToInt(byte[] b, int offset, boolean bigEndian) {
        if (bigEndian) {
            return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                    | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
        }
        return ((b[offset + 3] & 0xff) << 24) | ((b[offset + 2] & 0xff) << 16)
                | ((b[offset + 1] & 0xff) << 8) | (b[offset] & 0xff);
    }

    public static byte[] intToByteArray(int value, boolean bigEndian) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            int shift = bigEndian ? (3 - i) * 8 : i * 8;
            b[i] = (byte) (value >>> shift);
        }
        return b;
    }
}
