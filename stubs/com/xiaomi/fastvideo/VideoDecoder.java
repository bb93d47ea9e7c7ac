/*
 * Stand-in for the Xiaomi fastvideo library's video decoder (com.xiaomi.fastvideo): turns one
 * encoded frame into a bitmap. It reads the "YVF1" run-length picture that the camera stand-in
 * sends (width, height, then per row: run count and (length, ARGB colour) runs); anything else is
 * a decode error.
 */
package com.xiaomi.fastvideo;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class VideoDecoder {

    public Bitmap decode(byte[] data) throws IOException {
        long start = System.nanoTime();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (magic[0] != 'Y' || magic[1] != 'V' || magic[2] != 'F' || magic[3] != '1') {
            throw new IOException("unsupported video format");
        }
        int width = in.readUnsignedShort();
        int height = in.readUnsignedShort();
        if (width == 0 || height == 0) {
            throw new IOException("empty picture");
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int runs = in.readUnsignedShort();
            int x = 0;
            for (int r = 0; r < runs; r++) {
                int length = in.readUnsignedShort();
                int color = in.readInt();
                if (x + length > width) {
                    throw new IOException("row overflow");
                }
                for (int i = 0; i < length; i++) {
                    pixels[y * width + x++] = color;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        MiLog.d("VideoDecoder", "decoded " + width + "x" + height + " in " + (System.nanoTime() - start) / 1000 + "us");
        return bitmap;
    }
}
