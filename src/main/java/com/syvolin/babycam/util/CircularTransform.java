/*
 * Glide calls transform on each decoded image; the result is a square pool bitmap whose side is
 * the shorter edge of the source, painted only inside a circle through a shader. The source is
 * read, not changed.
 */
package com.syvolin.babycam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that crops an image to the largest centred circle (the baby avatar).
 */
public class CircularTransform extends BitmapTransformation {
    private static final String ID = "com.syvolin.babycam.util.CircularTransform";

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // With a 400x300 source, size is 300, x is 50 and y is 0, so source pixel (50, 0) is drawn
        // at (0, 0) and the circle of radius 150 sits at (150, 150).
        matrix.setTranslate(-x, -y);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The transform has no parameters, so all instances are equal and share one hash, which
        // Glide's memory cache keys rely on.
        return o instanceof CircularTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The fixed ID bytes give the same disk-cache key on every run.
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
    }
}
