/*
 * Draws a watermark over a photo into a new bitmap. addWatermark uses a bundled image at the
 * bottom right and returns an RGB_565 bitmap of the given size. addWatermarkToBitmap takes the
 * watermark from the caller, draws it at the bottom left of an ARGB_8888 copy and recycles the
 * source.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dorvania.yicamera.R;
import com.syvolin.log.AntsLog;

public class WatermarkUtils {

    public static Bitmap addWatermark(Context context, Bitmap bmp, int w, int h) {
        int pix[] = null;
        Bitmap bWaterMark = null;
        try {
            pix = new int[w * h * 2];

            if (bmp == null) {
                AntsLog.i("FileUtils", "AddWaterMarker-decodeYUV420SPrgb565 return null.");
                return null;
            }

            // Frames narrower than 1280 px get the smaller watermark image.
            if (w < 1280) {
                bWaterMark = BitmapFactory.decodeResource(context.getResources(), R.drawable.wartermark_s);
            } else {
                bWaterMark = BitmapFactory.decodeResource(context.getResources(), R.drawable.wartermark);
            }
            // 定义准备好的背景图
            Bitmap icon = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            // 初始化画布绘制的图像到icon上
            Canvas canvas = new Canvas(icon);
            // 建立画笔
            Paint photoPaint = new Paint();
            // 绘制原图
            canvas.drawBitmap(bmp, 0, 0, photoPaint);
            // 在右下角画入水印图
            canvas.drawBitmap(bWaterMark, w - bWaterMark.getWidth()
                    - 20, h - bWaterMark.getHeight()-30, photoPaint);
            canvas.save();
            canvas.restore();
            // The photo is drawn unscaled at the origin, and the mark sits 20 px from the right
            // and 30 px from the bottom: with w 1920, h 1080 and a 300×100 mark it lands at (1600,
            // 950). Only OutOfMemoryError is caught here; other errors propagate.
            return icon;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap addWatermarkToBitmap(Bitmap bmp, Bitmap watermark) {
        if (bmp == null) {
            AntsLog.i("FileUtils", "AddWaterMarker return null.");
            return null;
        }
        try {
            // The output keeps bmp's size, and the mark sits 15 dp from the left and bottom edges;
            // at density 3, a 100 px tall mark on a 1080 px tall image is drawn at (45, 935).
            int w = bmp.getWidth();
            int h = bmp.getHeight();

            // 定义准备好的背景图
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // 初始化画布绘制的图像到result上
            Canvas canvas = new Canvas(result);

            // 建立画笔
            Paint photoPaint = new Paint();
            // 绘制原图
            canvas.drawBitmap(bmp, 0, 0, photoPaint);
            // 在左下角画入水印图
            canvas.drawBitmap(watermark, ScreenUtils.dpToPx(15), h - watermark.getHeight()-ScreenUtils.dpToPx(15), photoPaint);
            canvas.save();
            canvas.restore();

            // bmp is recycled once drawn, so the caller must not use it after a non-null result.
            // On an exception, such as a null watermark, null is returned and bmp is left
            // unrecycled.
            bmp.recycle();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
