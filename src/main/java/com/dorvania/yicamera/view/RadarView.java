/*
 * Draws an animated radar scope: a gradient-filled pie wedge and a radial line that rotate
 * together over four concentric rings. A TimeAnimator adds to rotationAngle on every frame and
 * invalidates, and onDraw redraws everything on a canvas moved to the view center and rotated by
 * that angle. onSizeChanged derives the geometry (bounds, radius, center, ring spacing, line
 * endpoints), and nothing is drawn unless start() has run without a later stop().
 */
package com.dorvania.yicamera.view;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;

public class RadarView extends View {

    private Paint sweepPaint;
    private Paint linePaint;

    private float rotationAngle;
    private float sweepAngle;

    private RectF bounds;

    private int ringCount;
    private int ringStep;
    private float[] lineEndpoints;
    private int minAlpha;
    private int maxAlpha;
    private int alphaStep;
    private Point center;

    private int radius;

    private boolean running;

    private TimeAnimator animator;

    public RadarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.animator = new TimeAnimator();

        this.sweepPaint = new Paint();
        this.linePaint = new Paint();

        this.rotationAngle = 0;
        this.sweepAngle = 20;

        this.bounds = new RectF();

        this.ringCount = 4;
        this.ringStep = ScreenUtils.dpToPx(30.0F);
        this.minAlpha = 85;
        this.maxAlpha = 200;
        // Integer division: (200 - 85) / 4 = 28, so the ring alphas are 85, 113, 141 and 169.
        this.alphaStep = (this.maxAlpha - this.minAlpha) / this.ringCount;

        this.center = new Point();

        this.running = false;

        int[] colors = new int[3];
        colors[0] = getResources().getColor(R.color.white);
        colors[1] = getResources().getColor(R.color.color_7BEBC2);
        colors[2] = getResources().getColor(R.color.color_45D38F);

        float[] positions = new float[3];
        positions[0] = 0;
        positions[1] = 0.9f;
        positions[2] = 1.0f;

        // Centered on the origin, which onDraw moves to the view center and rotates, so the colors
        // turn with the wedge; the wedge's 340 to 360 degrees map to positions of about 0.944 to
        // 1.0, inside the blend from the second color to the third.
        sweepPaint.setShader(new SweepGradient(0, 0, colors, positions));
        sweepPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(getResources().getColor(R.color.color_45D38F));
        linePaint.setStrokeWidth(2.0f);
        linePaint.setAntiAlias(true);

        animator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                // A fixed 3 degrees per frame, with deltaTime ignored, so the sweep speed follows
                // the frame rate.
                rotationAngle += 3f;
                invalidate();
            }
        });

        animator.setRepeatCount(TimeAnimator.INFINITE);
        animator.setRepeatMode(TimeAnimator.RESTART);
    }

    public void start() {
        if (running) {
            return;
        }

        running = true;
        animator.start();
    }

    public void stop() {
        if (!running) {
            return;
        }

        running = false;
        animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (running) {
            canvas.translate(center.x, center.y);
        } else {
            return;
        }

        canvas.rotate(rotationAngle);
        // With useCenter true this is a pie slice from 340 to 360 degrees, whose leading edge lies
        // on the positive x axis where the radial line is drawn.
        canvas.drawArc(bounds, 360 - sweepAngle, sweepAngle, true, sweepPaint);
        canvas.drawLines(lineEndpoints, linePaint);
        for (int i = 0; i < ringCount; ++i) {
            linePaint.setAlpha(minAlpha + alphaStep * i);
            // Rings step inward and grow more opaque: a radius of 250 gives a ringStep of 50 and
            // circles at 250, 200, 150 and 100.
            canvas.drawCircle(0, 0, radius - ringStep * i, linePaint);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.top = -h / 2;
        bounds.bottom = h / 2;
        bounds.left = -w / 2;
        bounds.right = w / 2;

        // Half the smaller side, so the rings fit; bounds covers the whole view, so in a
        // non-square view the wedge is elliptical and reaches past the outer ring.
        radius = w > h ? h / 2 : w / 2;

        lineEndpoints = new float[4];
        lineEndpoints[0] = lineEndpoints[1] = 0;
        lineEndpoints[2] = radius;
        lineEndpoints[3] = 0;

        center.x = w / 2;
        center.y = h / 2;

        ringStep = radius / (ringCount + 1);
    }

}
