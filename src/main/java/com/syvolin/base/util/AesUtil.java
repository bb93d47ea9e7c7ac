/*
 * Decrypts a slice of a byte array with AES/ECB/NoPadding, using the ASCII bytes of the key string
 * and building a new cipher on each call. Any failure returns null, including a key length AES
 * rejects or input that is not a multiple of 16 bytes.
 */
package com.syvolin.base.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
	public static byte[] decrypt(byte[] data, int offset, int length, String key) {
		try {
			CipherHolder cipherHolder = getCipher(key);
			return cipherHolder.cipher.doFinal(data, offset, length);
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return null;
	}
	
	static class CipherHolder {
		public Cipher cipher;
		
		public CipherHolder(String key, Cipher cipher) {
			this.cipher = cipher;
		}
	}
	
	private static CipherHolder getCipher(String key) {
		Cipher cipher = null;
		try {
			byte[] raw = key.getBytes("ASCII");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If setup failed, the cipher here is null, so doFinal in decrypt throws, the exception is
		// caught, and decrypt returns null.
		return new CipherHolder(key, cipher);
	}
}
