/*
 * Encrypts and decrypts face-tag files with AES in ECB mode without padding, keyed by the ASCII
 * bytes of a token string. Encryption writes a 4-byte header holding the plaintext length, then
 * zero-pads the input to whole 16-byte blocks and emits the ciphertext blocks. Decryption reads
 * that header back and trims the last block so only the original byte count is written. Each
 * method logs and returns without work when the key is empty or a stream is null, and closes the
 * streams it was given only after a successful pass.
 */
package com.dorvania.yicamera.facetag;

import android.util.Log;

import com.tutk.IOTC.Packet;
import com.syvolin.log.AntsLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class FaceTagCrypto {
    /**
     * With NoPadding the cipher accepts only whole 16-byte blocks, which is why the encrypt paths
     * wrap their input in a zero-padding stream.
     */
    private static String TRANSFORMATION = "AES/ECB/NoPadding";

    /**
     * Expects the layout encryptStream produces: a 4-byte length, then ciphertext blocks. The key
     * string must yield 16, 24 or 32 ASCII bytes, or cipher init throws InvalidKeyException.
     */
    public static void decryptStream(String keyToken, InputStream fileInputStream, FileOutputStream fileOutputStream) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, InvalidAlgorithmParameterException {
        if (isEmpty(keyToken)) {
            Log.e("FaceTagUtils", "AesDecrypt: key cannot be empty");
        } else if (fileInputStream == null || fileOutputStream == null) {
            Log.e("FaceTagUtils", "AesDecrypt: file input stream or file output stream cannot be null");
        } else {
            SecretKeySpec aesKey = new SecretKeySpec(keyToken.getBytes("ASCII"), "AES");
            try {
                // The first 4 bytes hold the plaintext length.
                byte[] len_array = new byte[4];
                fileInputStream.read(len_array, 0, 4);
                // The byte order is chosen by the false flag and must match the flag the encrypt
                // methods use when writing the header.
                int decryptLen = Packet.byteArrayToInt(len_array, 0, false);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                System.out.println(cipher.getAlgorithm());
                cipher.init(Cipher.DECRYPT_MODE, aesKey);
                CipherInputStream cis = new CipherInputStream(fileInputStream, cipher);
                byte[] buffer = new byte[16];
                while (true) {
                    // The last block only carries the remaining plaintext bytes.
                    int i = decryptLen;
                    int readBytes = cis.read(buffer, 0, 16);
                    if (readBytes <= 0) {
                        break;
                    }
                    // Full blocks are written whole while at least 16 plaintext bytes remain;
                    // otherwise only the remaining count goes out. For a 20-byte file, the first
                    // pass writes 16 and leaves 4, and the second pass writes 4 and leaves 0.
                    if (decryptLen >= 16) {
                        i = readBytes;
                    }
                    int realLen = i;
                    fileOutputStream.write(buffer, 0, realLen);
                    decryptLen -= realLen;
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                cis.close();
                fileInputStream.close();
            } catch (Exception ioe) {
                throw ioe;
            }
        }
    }

    public static void encryptStream(String keyToken, FileInputStream fileInputStream, FileOutputStream fileOutputStream) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        if (isEmpty(keyToken)) {
            Log.e("FaceTagUtils", "AesEncrypt: key cannot be empty");
        } else if (fileInputStream == null || fileOutputStream == null) {
            Log.e("FaceTagUtils", "AesEncrypt: file input stream or file output stream cannot be null");
        } else {
            InputStream input = null;
            try {
                // Pads the input with zero bytes up to the next full 16-byte block.
                input = new InputStream() {
                    // Computed once from available() when the wrapper is built, before any byte is
                    // read. A 20-byte file gives (20/16+1)*16 = 32, and a 32-byte file gives 48,
                    // so an exact multiple still gains one full block of zeros.
                    int blockSize = (((fileInputStream.available() / 16) + 1) * 16);
                    int readCount = 0;

                    @Override
                    public int read() throws IOException {
                        int aByte = fileInputStream.read();
                        this.readCount++;
                        // Real bytes pass through. After end of input, zeros are returned until
                        // readCount exceeds blockSize, then -1 ends the stream. For 20 bytes,
                        // reads 21 to 32 yield 0 and read 33 yields -1.
                        if (aByte != -1 || this.readCount > this.blockSize) {
                            return aByte;
                        }
                        return 0;
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
            }
            InputStream specialInputStream = input;
            try {
                // Must run before the cipher stream reads, since available() shrinks as bytes are
                // consumed and the header has to hold the original length.
                fileOutputStream.write(Packet.intToByteArray(fileInputStream.available(), false), 0, 4);
                SecretKeySpec aesKey = new SecretKeySpec(keyToken.getBytes("ASCII"), "AES");
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, aesKey);
                CipherInputStream cis = new CipherInputStream(specialInputStream, cipher);
                byte[] buffer = new byte[16];
                // Each pass writes a full 16-byte block, matching the block-aligned padded input.
                while (cis.read(buffer, 0, 16) > 0) {
                    fileOutputStream.write(buffer, 0, 16);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                cis.close();
                fileInputStream.close();
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Same output layout as encryptStream, but collected in memory and returned. Yields null
     * instead of writing anything when the key is empty or the stream is null.
     */
    public static byte[] encryptToBytes(String keyToken, FileInputStream fileInputStream) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        if (isEmpty(keyToken)) {
            Log.e("FaceTagUtils", "AesEncrypt: key cannot be empty");
            return null;
        } else if (fileInputStream == null) {
            Log.e("FaceTagUtils", "AesEncrypt: file input stream cannot be null");
            return null;
        } else {
            SecretKeySpec aesKey = new SecretKeySpec(keyToken.getBytes("ASCII"), "AES");
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, aesKey);
                // Pads the input with zero bytes up to the next full 16-byte block.
                InputStream specialInputStream = new InputStream() {
                    int blockSize = (((fileInputStream.available() / 16) + 1) * 16);
                    int readCount = 0;

                    @Override
                    public int read() throws IOException {
                        int aByte = fileInputStream.read();
                        this.readCount++;
                        if (aByte != -1 || this.readCount > this.blockSize) {
                            return aByte;
                        }
                        return 0;
                    }
                };
                CipherInputStream cis = new CipherInputStream(specialInputStream, cipher);
                AntsLog.d("FaceTagUtils", "cis.available() = " + cis.available());
                AntsLog.d("FaceTagUtils", "fileInputStream.available() = " + fileInputStream.available());
                AntsLog.d("FaceTagUtils", "specialInputStream.available() = " + specialInputStream.available());
                byte[] buffer = new byte[16];
                ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
                // Written after the wrapper and cipher stream are built but before any read, so
                // available() still reports the untouched file length.
                targetStream.write(Packet.intToByteArray(fileInputStream.available(), false), 0, 4);
                while (cis.read(buffer, 0, 16) > 0) {
                    targetStream.write(buffer, 0, 16);
                }
                targetStream.flush();
                targetStream.close();
                cis.close();
                fileInputStream.close();
                return targetStream.toByteArray();
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * True for null or zero-length input; whitespace-only text counts as non-empty.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
