/*
 * Copies the source onto a new x-by-y RGB_565 bitmap and stamps a watermark drawable near its
 * bottom-right corner. It returns null when the source is null or memory runs out.
 */
package com.syvolin.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.syvolin.base.R;
import com.syvolin.base.log.AppLogger;

public class WatermarkUtils {

    public static Bitmap addWatermark(Context context, Bitmap source, int x, int y) {
        Bitmap watermark;
        try {
            int[] rgb_data = new int[x * y * 2];
            if (source == null) {
                AppLogger.infoWithTag("FileUtils", "AddWaterMarker-decodeYUV420SPrgb565 return null.");
                return null;
            }
            // Widths of 1280 or more get the larger watermark drawable.
            watermark =
                    BitmapFactory.decodeResource(context.getResources(), x >= 1280 ? R.drawable.wartermark : R.drawable.wartermark_s);

            Bitmap newBitmap = Bitmap.createBitmap(x, y, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(source, 0, 0, paint);
            // Places the mark's right edge 20 px and bottom edge 30 px from the corner, so x=1280
            // with a 200 px wide mark puts its left edge at 1060.
            canvas.drawBitmap(watermark,
                    x - watermark.getWidth() - 20,
                    y - watermark.getHeight() - 30,
                    paint);
            canvas.save();
            canvas.restore();
            return newBitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }
}
