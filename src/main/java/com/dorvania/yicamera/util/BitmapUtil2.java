/*
 * Loads, downsamples, measures, composes, rescales and saves Android bitmaps. Stream and file
 * decoding both run two passes: a bounds-only decode picks a power-of-two sample size that brings
 * the image below 720 by 1280, and a second decode then produces pixels at that reduced size. The
 * stream path wraps its input in a marked buffer so both passes can read the same bytes, and it
 * closes the stream it is given. The other helpers stand alone: centring a bitmap with an optional
 * caption on a filled canvas, reading dimensions without decoding pixels, stretching to an exact
 * size, and writing to a file.
 */
package com.dorvania.yicamera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;

import com.syvolin.log.AntsLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil2 {

    /**
     * 读取本地图片
     *
     * @param fileName 文件名[包含路径]
     * @return bitmap
     */
    public static Bitmap loadBitmap(String fileName) {
        InputStream inputStream = null;
        // A null or empty path returns null without touching the file system.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            inputStream = new FileInputStream(fileName);
            bitmap = decodeSampledStream(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // decodeSampledStream has already closed its buffered wrapper, and with it this
                // stream; closing a FileInputStream a second time has no further effect.
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Bitmap decodeSampledStream(InputStream inputStream) {
        if (null == inputStream) {
            return null;
        }

        Bitmap result = null;
        BufferedInputStream buffIn = new BufferedInputStream(inputStream);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // Full 32-bit colour at 4 bytes per pixel, so a 500 by 375 result occupies 750,000 bytes.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            // Marking with the largest limit lets the buffer grow to keep every byte the bounds
            // pass reads, so reset can rewind to the start for the real decode.
            buffIn.mark(Integer.MAX_VALUE);
            options.inSampleSize = calculateSampleSize(buffIn);
            buffIn.reset();
            result = BitmapFactory.decodeStream(buffIn, null, options);

            logBitmapSize(result);
        } catch (Exception e) {
            // Any decode or reset failure is only printed, and result stays null.
            e.printStackTrace();
        } finally {
            try {
                buffIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void logBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Allocated bytes shown in units of 1024 × 1024, e.g. 750,000 bytes logs as 0.7M.
            float bitmapSizeM = (bitmap.getAllocationByteCount() * 1.0f) / (1024 * 1024);
            AntsLog.d("BitmapUtil", "Bitmap's size : " + String.format("%.1f", bitmapSizeM) + "M");
        }
    }


    public static Bitmap composeCenteredBitmap(int width, int height, int color, Bitmap bitmap, String extraText, int yOffset, int extraTextColor, int extraTextSize) {
        if (bitmap == null) {
            return null;
        }
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        // The canvas must be at least as large as the bitmap in both directions, otherwise null is
        // returned.
        if (width < bmpWidth || height < bmpHeight) {
            return null;
        }
        // Centring offsets: a 100 by 50 bitmap on a 400 by 300 canvas lands at x 150, y 125; odd
        // differences round down.
        int x = (width - bmpWidth) / 2;
        int y = (height - bmpHeight) / 2;

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, x, y, null);
        if (!TextUtils.isEmpty(extraText)) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(extraTextColor);
            textPaint.setTextSize(ScreenUtils.dpToPx(extraTextSize));
            Rect textBounds = new Rect();
            textPaint.getTextBounds(extraText, 0, extraText.length(), textBounds);

            textPaint.setDither(true);
            textPaint.setFilterBitmap(true);
            // The text is centred horizontally, and its baseline sits yOffset plus the text's own
            // height below the bitmap's bottom edge, which is 175 in the example above.
            canvas.drawText(extraText, (width - textBounds.width()) / 2, (height + bmpHeight) / 2 + yOffset + textBounds.height(), textPaint);
        }
        canvas.save();
        canvas.restore();

        return result;
    }

    public static int[] getImageSize(String imagePath) {
        int[] res = new int[2];

        File file = new File(imagePath);
        if (!file.exists()) {
            return res;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode: only outWidth and outHeight are filled in and no pixel memory is
        // allocated.
        BitmapFactory.decodeFile(imagePath, options);

        int width = options.outWidth;
        int height = options.outHeight;
        res[0] = width;
        res[1] = height;
        AntsLog.w("BitmapUtil", "width:" + res[0] + " height: " + res[1]);
        return res;
    }

    private static int calculateSampleSize(InputStream inputStream) {
        int sample = 1;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        // Doubles the sample until both scaled sides fall below the limits: 4000 by 3000 goes
        // through 1, 2, 4 and 8, ending at 500 by 375.
        while ((options.outWidth / sample) >= 720 || (options.outHeight / sample) >= 1280) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeSampledFile(String filePath) {
        int sample = 1;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        while ((options.outWidth / sample) >= 720 || (options.outHeight / sample) >= 1280) {
            sample *= 2;
        }
        // The second pass decodes pixels at the chosen power-of-two reduction, using the same
        // limits as calculateSampleSize.
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;

        AntsLog.d("BitmapUtil", " inSampleSize: " + sample + " outWidth: " + options.outWidth + " outHeight: " + options.outHeight);

        Bitmap bm = BitmapFactory.decodeFile(filePath, options);
        if (bm != null)
            AntsLog.d("BitmapUtil", " width: " + bm.getWidth() + " height: " + bm.getHeight());
        return bm;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Each axis scales independently, so the aspect ratio follows the requested size; 200 by
        // 100 to 100 by 100 uses factors 0.5 and 1.0.
        float scaleW = (float) newWidth / (float) oldWidth;
        float scaleH = (float) newHeight / (float) oldHeight;
        matrix.postScale(scaleW, scaleH);
        return Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
    }

    public static boolean saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {
        File file = new File(filePath);
        boolean success = false;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Quality 100 is the maximum for lossy formats, and PNG ignores the value. success
            // becomes true once the stream closes without an exception.
            bitmap.compress(format, 100, fileOutputStream);
            fileOutputStream.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
}
