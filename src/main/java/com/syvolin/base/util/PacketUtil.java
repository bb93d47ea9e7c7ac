/*
 * Reads 32-bit integers in either byte order and decrypts packets laid out as a four-byte
 * little-endian count of meaningful bytes followed by AES data that AesUtil decrypts.
 */
package com.syvolin.base.util;

import java.util.Arrays;

public class PacketUtil {

	public static final int readInt(final byte[] buffer, final int index, boolean isBigEndian) {
		if (isBigEndian) {
			return readIntBigEndian(buffer, index);
		} else {
			return readIntLittleEndian(buffer, index);
		}
	}

	private static final int readIntBigEndian(final byte[] buffer, final int index) {
		return ((buffer[index] & 0xff) << 24) | ((buffer[index + 1] & 0xff) << 16) | ((buffer[index + 2] & 0xff) << 8)
				| (buffer[index + 3] & 0xff);
	}

	private static final int readIntLittleEndian(final byte[] buffer, final int index) {
		// For example, bytes 0x10, 0, 0, 0 read as 16.
		return ((buffer[index] & 0xff)) | ((buffer[index + 1] & 0xff) << 8) | ((buffer[index + 2] & 0xff) << 16)
				| ((buffer[index + 3] & 0xff) << 24);
	}
	
	public static byte[] decryptPacket(byte[] data, String key) {
        // Keys longer than 16 characters are cut to their first 16; any exception, such as data
        // shorter than four bytes, returns null.
        if (key.length() > 16) {
            key = key.substring(0, 16);
        }
		byte[] decryptedData = null;
		try {
			int charSize = readInt(data, 0, false);
			decryptedData = AesUtil.decrypt(data, 4, data.length - 4, key);
			if (decryptedData != null) {
				// Bytes past the count are zeroed; for example, a count of 20 over 32 decrypted
				// bytes clears bytes 20 to 31.
				if (charSize < decryptedData.length) {
					Arrays.fill(decryptedData, charSize, decryptedData.length, (byte)0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			decryptedData = null;
		}
		return decryptedData;
	}

}
