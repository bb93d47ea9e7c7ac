/*
 * Stand-in for the Xiaomi fastvideo library's video view (com.xiaomi.fastvideo.PhotoView): shows
 * the latest decoded picture scaled to fit, zoomed by a scale factor, and hands out a snapshot.
 */
package com.xiaomi.fastvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PhotoView extends View {

    public interface PhotoSnapCallback {
        void onSnap(Bitmap bitmap);
    }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private volatile Bitmap picture;
    protected float scale = 1f;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows a picture; call on the main thread. */
    public void drawPicture(Bitmap bitmap) {
        picture = bitmap;
        invalidate();
    }

    public Bitmap getPicture() {
        return picture;
    }

    public void clearPicture() {
        picture = null;
        invalidate();
    }

    /** A copy of the picture on show, or null when there is none. */
    public void snap(PhotoSnapCallback callback) {
        Bitmap current = picture;
        callback.onSnap(current == null ? null : current.copy(Bitmap.Config.ARGB_8888, false));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Bitmap current = picture;
        if (current == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float fit = Math.min(getWidth() / (float) current.getWidth(), getHeight() / (float) current.getHeight());
        float s = fit * scale;
        matrix.reset();
        matrix.postScale(s, s);
        matrix.postTranslate((getWidth() - current.getWidth() * s) / 2f, (getHeight() - current.getHeight() * s) / 2f);
        canvas.drawBitmap(current, matrix, paint);
    }
}
