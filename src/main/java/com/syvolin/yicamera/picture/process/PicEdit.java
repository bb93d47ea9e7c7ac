/*
 * Turns a list of formula strings into an Android bitmap. It joins them into one string, passes
 * that to a routine in the loaded native library, and converts the pixel bytes that come back into
 * opaque ARGB colours. One shared, lazily created instance is the entry point, and its builder is
 * synchronized so native calls through it run one at a time.
 */
package com.syvolin.yicamera.picture.process;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

public class PicEdit {
    private static PicEdit instance;

    static {
        // Runs once when the class is first loaded, so the native library is in place before any
        // native method can be called.
        System.loadLibrary("ppam");
    }

    private PicEdit() {
    }

    public static PicEdit getInstance() {
        // Locking on the class object makes creation happen once: two threads racing here both get
        // the same instance.
        synchronized (PicEdit.class) {
            if (instance == null) {
                instance = new PicEdit();
            }
        }
        return instance;
    }

    public synchronized Bitmap buildBitmap(ArrayList<String> formulaList, int width, int height) {
        if (formulaList == null) {
            return null;
        }
        int length = formulaList.size();
        // A list with fewer than six entries returns null without reaching native code.
        if (length < 6) {
            return null;
        }
        // Every entry, the last included, is followed by ";", so entries a to f give
        // "a;b;c;d;e;f;".
        String formula = formulaList.get(0) + ";";
        for (int i = 1; i < length; i++) {
            formula += formulaList.get(i) + ";";
        }

        int[] params = new int[4];
        final byte[] dataBuffer = llppath(formula, params, width, height);
        if (dataBuffer == null) {
            return null;
        }

        int bmpWidth = params[0];
        int bmpHeight = params[1];
        int rowStride = params[2];

        int[] colors = new int[bmpWidth * bmpHeight];
        // Each group of four bytes is one pixel: the first three are read as red, green and blue,
        // the fourth is ignored and alpha is forced to 255, so bytes 10, 20, 30, x give
        // 0xFF0A141E.
        for (int i = 0; i < dataBuffer.length / 4; i++)
            colors[i] = toArgb(dataBuffer[i * 4], dataBuffer[i * 4 + 1], dataBuffer[i * 4 + 2], (byte) 0xFF);

        return Bitmap.createBitmap(colors, bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
    }

    private int toUnsigned(byte b) {
        // Masking maps a signed byte into 0..255, so byte -1 becomes 255 as Color.argb expects.
        return b & 0xff;
    }

    // Native call: fills params with the output width and height and returns 4 bytes per pixel.
    public native byte[] llppath(String formula, int[] params, int width, int height);

    private int toArgb(byte r, byte g, byte b, byte a) {
        return Color.argb(toUnsigned(a), toUnsigned(r), toUnsigned(g), toUnsigned(b));
    }
}
