package com.syvolin.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;

import com.syvolin.devicefunction.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image files and bitmaps: where snapshots, cached thumbnails and audio go, saving a snapshot off
 * the main thread (StorageUtils does the writing), EXIF rotation and a blur for cover images.
 */
public class ImageUtils {

    /** Folder under external storage that user-visible pictures and videos go to; set at start. */
    public static String cameraDirName = "DCIM/Camera";

    /** Long side of a 1080p frame, the size a 720p snapshot is scaled up to when asked. */
    private static final int FULL_HD_WIDTH = 1920;
    private static final int FULL_HD_HEIGHT = 1080;

    /** Called on the main thread with the saved file's path, after a successful save only. */
    public interface OnSaveListener extends StorageUtils.SaveCallback {
    }

    public interface SaveCallback extends StorageUtils.SaveCallback {
    }

    public static void saveBitmapAsync(Bitmap bitmap, Boolean addWatermark, Context context, OnSaveListener listener) {
        StorageUtils.saveBitmapAsync(bitmap, addWatermark, context, listener);
    }

    /** Saves as saveBitmapAsync; with scaleTo1080, a smaller frame is first scaled up to 1920x1080. */
    public static void saveBitmapAsyncScaled(Bitmap bitmap, Boolean addWatermark, Context context, boolean scaleTo1080,
                                             OnSaveListener listener) {
        Bitmap toSave = bitmap;
        if (scaleTo1080 && bitmap != null && bitmap.getHeight() < FULL_HD_HEIGHT) {
            toSave = Bitmap.createScaledBitmap(bitmap, FULL_HD_WIDTH, FULL_HD_HEIGHT, true);
            if (toSave != bitmap) {
                bitmap.recycle();
            }
        }
        StorageUtils.saveBitmapAsync(toSave, addWatermark, context, listener);
    }

    public static void saveSnapshot(Bitmap bitmap, Boolean addWatermark, Context context, SaveCallback callback) {
        StorageUtils.saveBitmapAsync(bitmap, addWatermark, context, callback);
    }

    /** The app's cache root: external cache when there is one, else internal cache. */
    public static String getCacheRootDirPath(Context context) {
        return StorageUtils.getExternalCacheDirPath(context);
    }

    /** cacheRoot/dir/fileName, without touching the disk. */
    public static String getFilePath(Context context, String dir, String fileName) {
        return getCacheRootDirPath(context) + File.separator + dir + File.separator + fileName;
    }

    /** cacheRoot/dir/fileName, creating the folder if it is missing. */
    public static String createFilePath(Context context, String dir, String fileName) {
        File folder = new File(getCacheRootDirPath(context) + File.separator + dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + File.separator + fileName;
    }

    public static String getAudioCachePath(Context context, String fileName) {
        return getFilePath(context, "audio", fileName);
    }

    /** External storage / cameraDirName, where the user's pictures and videos are kept. */
    public static String getPicturesDirPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + cameraDirName;
    }

    /** A new file name (yyyyMMddHHmmssSSS + extension) in the pictures folder, which is created if missing. */
    public static String createExternalFilePath(String extension) {
        File folder = new File(getPicturesDirPath());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String stem = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date());
        return folder.getAbsolutePath() + File.separator + stem + extension;
    }

    /** Clockwise rotation in degrees that the file's EXIF orientation asks for; 0 if none or unreadable. */
    public static int getImageRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A blurred copy of the bitmap: a box blur of the given radius (in pixels), run twice,
     * horizontally then vertically. The source is left as it is.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /** One box-blur pass along rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            // start with the window [-radius, radius] clamped to the line
            for (int i = -radius; i <= radius; i++) {
                if (i >= 0 && i < length) {
                    int p = src[index(line, i, w, horizontal)];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, w, horizontal)] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
                int out = i - radius;
                if (out >= 0) {
                    int p = src[index(line, out, w, horizontal)];
                    a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                    count--;
                }
                int in = i + radius + 1;
                if (in < length) {
                    int p = src[index(line, in, w, horizontal)];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int pos, int w, boolean horizontal) {
        return horizontal ? line * w + pos : pos * w + line;
    }
}
