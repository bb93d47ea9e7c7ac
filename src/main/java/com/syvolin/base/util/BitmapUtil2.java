/*
 * Decodes image files or streams into ARGB_8888 bitmaps, halving the resolution in powers of two
 * until both sides fall below 720 by 1280. It also stretches bitmaps to given sizes. decodeStream
 * reads the stream twice, first for bounds to pick inSampleSize and then, after rewinding to the
 * mark, for pixels. Failures are printed and give null.
 */
package com.syvolin.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil2 {
    /**
     * Load the suitable default images to be displayed in the application scenario, Android's few memory limitations, high memory efficiency
     *
     * @param pathName 本机的全路径
     * @return bitmap
     */
    public static Bitmap decodeFile(String pathName) {
		//路径是否为空
		if (TextUtils.isEmpty(pathName)) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(pathName);
			return decodeStream(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// This closes the file stream even though decodeStream has already closed its buffered
			// wrapper around it; closing a FileInputStream a second time has no effect.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
    }

    /**
     * 返回一个Bitmap流
     *
     * @param in 输入流
     * @return bitmap
     */
    public static Bitmap decodeStream(InputStream in) {
        if (in == null) return null;
        Bitmap bitmap = null;
        BufferedInputStream bufIn = new BufferedInputStream(in);
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            // The mark limit lets reset rewind past everything the bounds pass consumed, which may
            // mean buffering the whole image in memory.
            bufIn.mark(Integer.MAX_VALUE);
            options.inSampleSize = calculateInSampleSize(bufIn);
            bufIn.reset();
            bitmap = BitmapFactory.decodeStream(bufIn, null, options);
            checkByteCount(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bufIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    //检查占用内存
    public static void checkByteCount(Bitmap bitmap) {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            bitmap.getAllocationByteCount();
        }
    }

    /**
     * 计算比例大小
     */
    private static int calculateInSampleSize(InputStream in) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
		/*分辨率小于 720 * 1280，不进行缩放处理*/
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For example, 4000x3000 goes 4000, 2000, 1000, then 500 by 375, giving 8; 1080x1920 stops
        // at 2 with 540x960. Bounds that could not be read are not positive, so the loop is
        // skipped and 1 is returned.
        while ((width / inSampleSize) >= 720 || (height / inSampleSize) >= 1280) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    //改变bitmap的大小
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        // The two axes scale independently, so aspect ratio is not kept: 200x100 resized to
        // 100x100 gives factors 0.5 and 1.0.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    /** The bitmap stretched to the given size, under the name some screens call. */
    public static Bitmap resizeBitmap(Bitmap origin, int newWidth, int newHeight) {
        return scaleBitmap(origin, newWidth, newHeight);
    }
}
