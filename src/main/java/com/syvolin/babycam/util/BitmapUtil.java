package com.syvolin.babycam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers of the baby screens.
 */
public class BitmapUtil {

    /**
     * Width and height of the image file at path, read from its header only; {0, 0} when the path
     * is null or not a decodable image.
     */
    public static int[] getBitmapDimension(String path) {
        int[] dimension = new int[]{0, 0};
        if (path == null) {
            return dimension;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        dimension[0] = Math.max(options.outWidth, 0);
        dimension[1] = Math.max(options.outHeight, 0);
        return dimension;
    }

    /**
     * The bitmap scaled to width x height; the source itself when it already has that size.
     */
    public static Bitmap resizeBitmap(Bitmap source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) {
            return source;
        }
        if (source.getWidth() == width && source.getHeight() == height) {
            return source;
        }
        return Bitmap.createScaledBitmap(source, width, height, true);
    }
}
