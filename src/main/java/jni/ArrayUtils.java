/*
 * Thin wrappers over System.arraycopy and Arrays.fill; fill stores the low byte of value, e.g. 300
 * is stored as 44.
 */
package jni;

/** Array helpers for the audio buffers. */
public class ArrayUtils {

    public static void copy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    public static void fill(byte[] array, int value, int offset, int length) {
        java.util.Arrays.fill(array, offset, offset + length, (byte) value);
    }
}
