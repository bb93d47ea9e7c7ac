/*
 * Animated ImageView that draws a pulsing background image, a centered foreground image, a
 * scrolling sine wave of points and the view background, then schedules the next frame 20 ms
 * later. onSizeChanged builds the wave table from the view size and the foreground width, and each
 * frame rotates that table by waveOffset into shiftedWave. startAnimation, stopAnimation and
 * freezeWave only set flags and request a redraw. With animation off, plain ImageView drawing is
 * used and no further frames are scheduled.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.dorvania.yicamera.R;

public class UserFirmwareUpdatingView extends ImageView {

    // 波浪宽度
    private int pointCount;
    // 视图宽度
    private int viewWidth;
    // 高度
    private int viewHeight;
    /**
     * One full sine period sampled at pointCount points with an amplitude of 60 pixels, built in
     * onSizeChanged.
     */
    private float[] waveY;
    /**
     * waveY rotated by waveOffset; this is the copy that is drawn.
     */
    private float[] shiftedWave;
    // 画笔
    private Paint wavePaint;
    private DrawFilter drawFilter;
    private float angleStep;
    /**
     * Start index into waveY for the current frame; it grows by waveSpeed per frame and restarts
     * at 0 once it reaches pointCount.
     */
    private int waveOffset;
    // 设置周期偏移
    private int waveSpeed;
    private int strokeWidth;
    private Bitmap backgroundBitmap;
    private Bitmap foregroundBitmap;
    private Rect foregroundBounds;

    private Rect bounds;

    /**
     * Background alpha, swinging between 40 and 100 in steps of 5 while the wave advances.
     */
    private int alpha = 60;
    private boolean alphaIncreasing = false;

    private boolean animating = true;
    /**
     * When false, frames keep drawing but the alpha and the drawn wave shape stay fixed.
     */
    private boolean advancing = true;


    public UserFirmwareUpdatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs);
    }

    public UserFirmwareUpdatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context, attrs);
    }

    private void initPaints(Context context, AttributeSet attrs) {
        strokeWidth = dpToPx(context, 3);
        waveSpeed = dpToPx(context, 3);

        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setColor(0xffd1fffb);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(strokeWidth);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);

        drawFilter = new PaintFlagsDrawFilter(0, 0x0001 | 0x0002);

        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_brush_update_fireware_tips_bg0);

        foregroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_brush_update_fireware_tips_bg1);
        // The wave has one point for each pixel of the foreground image's width.
        pointCount = foregroundBitmap.getWidth();
        // A square with side pointCount, centered within the background bitmap's size; e.g. a 300
        // by 300 background and a 200-pixel foreground give (50, 50, 250, 250).
        foregroundBounds = new Rect((backgroundBitmap.getWidth() - pointCount) / 2, (backgroundBitmap.getHeight() - pointCount) / 2,
                (backgroundBitmap.getWidth() + pointCount) / 2, (backgroundBitmap.getHeight() + pointCount) / 2);

    }

    private void resetPaint(){
        wavePaint.setAntiAlias(true);
        wavePaint.setAlpha(100);
        wavePaint.setColor(0xffd1fffb);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(strokeWidth);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void shiftWave() {
        // Rotates left by waveOffset, so shiftedWave[i] equals waveY[(i + waveOffset) % length];
        // e.g. length 200 and offset 6 put waveY[6] first and waveY[0] at index 194. waveOffset
        // must be below the array length, which the reset in onDraw keeps.
        System.arraycopy(waveY, waveOffset, shiftedWave, 0, waveY.length - waveOffset);
        System.arraycopy(waveY, 0, shiftedWave, waveY.length - waveOffset, waveOffset);
    }

    public int dpToPx(Context context, float dp) {
        // The result is truncated toward zero; e.g. 3 dp at density 2.75 gives 8.25 and so 8
        // pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();


        // Drawables that are not opaque get an alpha-capable ARGB_8888 bitmap; opaque ones use
        // RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public void stopAnimation() {
        this.animating = false;
        postInvalidate();
    }

    public void startAnimation() {
        this.animating = true;
        this.advancing = true;
        postInvalidate();
    }

    public void freezeWave() {
        this.advancing = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animating) {
            if (advancing) {
                // The direction reverses at the limits before each step: starting at 60 and
                // falling, alpha goes 55, 50, 45, 40, then turns to 45 and climbs to 100 before
                // falling again.
                if (alpha >= 100) {
                    alpha = 100;
                    alphaIncreasing = false;
                } else if (alpha <= 40) {
                    alpha = 40;
                    alphaIncreasing = true;
                }
                if (alphaIncreasing) {
                    alpha += 5;
                } else {
                    alpha -= 5;
                }
                shiftWave();
            }
            wavePaint.setAlpha(alpha);
            canvas.drawBitmap(backgroundBitmap, null, bounds, wavePaint);

            // Resets the stroke paint after the alpha change, before the foreground and the wave
            // are drawn.
            resetPaint();
            canvas.drawBitmap(foregroundBitmap, null, foregroundBounds, wavePaint);

            canvas.setDrawFilter(drawFilter);
            for (int i = 0; i < pointCount; i++) {
                // Points are centered horizontally around the vertical middle; positive sine
                // values appear above it because canvas y grows downward.
                canvas.drawPoint(i + (viewWidth - pointCount) / 2, viewHeight / 2 - shiftedWave[i], wavePaint);
            }
            waveOffset += waveSpeed;
            if (waveOffset >= pointCount) {
                waveOffset = 0;
            }
            // The background drawable is rendered at its intrinsic size and stretched over the
            // whole view on top of the wave.
            canvas.drawBitmap(drawableToBitmap(getBackground()), null, bounds, wavePaint);
            // Schedules the next frame, so the loop continues while animating stays true.
            postInvalidateDelayed(20);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Log.d("UpdateView", "onMeasure");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("UpdateView", "onSizeChanged");
        viewWidth = w;
        viewHeight = h;
        // The arrays are rebuilt on every size change; pointCount depends only on the foreground
        // image, so the wave keeps its length while bounds follows the new size.
        waveY = new float[pointCount];
        shiftedWave = new float[pointCount];
        // Each point advances 2π / pointCount radians; e.g. 200 points give about 0.0314 radians
        // each.
        angleStep = (float) (Math.PI * 2 / pointCount);
        int peakValue = 60;
        for (int i = 0; i < pointCount; i++) {
            waveY[i] = (float) (Math.sin(angleStep * i) * peakValue + 0);
        }
        bounds = new Rect(0, 0, viewWidth, viewHeight);

    }
}
