/*
 * Draws concentric expanding rings. On attach it starts waveCount infinite animators, staggered
 * evenly over one duration, each writing its own slot of radii and alphas. onDraw paints every
 * slot as a circle around the view's centre, with an optional fill under the stroke. Detaching
 * clears running so late updates are ignored and cancels the animators, and attaching again builds
 * a fresh set.
 */
package com.dorvania.yicamera.view;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.dorvania.yicamera.R;

import java.util.ArrayList;
import java.util.List;

public class RippleView extends View {

    /**
     * Number of rings; it fixes the size of radii and alphas at construction.
     */
    private int waveCount;
    private int duration;
    private int colorResId;
    private int fillColorResId;

    private float minRadius;
    private float maxRadius;

    private float strokeWidth;
    private FloatEvaluator floatEvaluator = new FloatEvaluator();
    private IntEvaluator intEvaluator = new IntEvaluator();

    private float radii[];
    private int alphas[];

    /**
     * Gates animator updates; it is cleared on detach before the animators are cancelled.
     */
    private volatile boolean running = false;
    private Point center = new Point();
    private Paint paint;
    private Paint fillPaint;
    private List<Animator> rippleAnimators;


    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.waveCount = 6;
        this.minRadius = dpToPx(1);
        this.maxRadius = dpToPx(250);
        this.duration = 4800;
        this.colorResId = 0;
        this.fillColorResId = 0;
        this.strokeWidth = dpToPx(1);

        float strokeDefault = dpToPx(1);

        // Unset attributes keep the defaults above.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RippleView);
        waveCount = ta.getInt(R.styleable.RippleView_rpv_b_waveCount, waveCount);
        // Dimension attributes come back in pixels, matching the defaults above, which are
        // converted from dp.
        minRadius = ta.getDimension(R.styleable.RippleView_rpv_g_minRadius, minRadius);
        maxRadius = ta.getDimension(R.styleable.RippleView_rpv_e_maxRadius, maxRadius);
        duration = ta.getInt(R.styleable.RippleView_rpv_c_duration, duration);

        colorResId = ta.getResourceId(R.styleable.RippleView_rpv_a_color, colorResId);
        fillColorResId = ta.getResourceId(R.styleable.RippleView_rpv_d_fillColor, fillColorResId);
        strokeWidth = ta.getDimension(R.styleable.RippleView_rpv_f_strokeWidth, strokeDefault);
        ta.recycle();


        // One slot per ring; slots whose animator is still in its start delay stay at radius 0 and
        // alpha 0, so those rings draw nothing.
        radii = new float[waveCount];
        alphas = new int[waveCount];

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // Without a color attribute the stroke keeps Paint's default color.
        if (colorResId != 0) {
            paint.setColor(getResources().getColor(colorResId));
        }
        if (fillColorResId != 0) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(getResources().getColor(fillColorResId));
        }

    }


    private List<Animator> getAnimators() {
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < waveCount; i++) {
            ValueAnimator rippleAnimator = createRippleAnimator(i, duration);
            // With the defaults, 6 rings over 4800 ms start at 0, 800, 1600, 2400, 3200 and 4000
            // ms.
            rippleAnimator.setStartDelay((long) ((duration * i) / waveCount));  //设置每一个圈的出发时间
            animators.add(rippleAnimator);
        }
        return animators;
    }

    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private ValueAnimator createRippleAnimator(final int index,   int duration) {

        ValueAnimator valueAnimator = new ValueAnimator();

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated fraction is the interpolated progress, so radius and alpha follow
                // the accelerate-decelerate curve; a fraction of 0.5 gives the midpoint radius and
                // alpha 180 + (10 - 180) * 0.5 = 95.
                final float value = animation.getAnimatedFraction();

                if (running) {
                    radii[index] = floatEvaluator.evaluate(value, minRadius, maxRadius);
                    alphas[index] = intEvaluator.evaluate(value, 180, 10);
                    invalidate();
                }
            }
        });

        // The animated value itself goes unread; the listener works from the fraction.
        valueAnimator.setFloatValues(minRadius, maxRadius);

        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);

        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        return valueAnimator;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        rippleAnimators = getAnimators();
        for (Animator animator : rippleAnimators) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        if (rippleAnimators != null) {
            for (Animator animator : rippleAnimators) {
                animator.cancel();
            }
            rippleAnimators = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < waveCount; i++) {
            // The fill is drawn before the stroke with the same alpha, so the outline sits on top.
            if (fillPaint != null) {
                fillPaint.setAlpha(alphas[i]);
                canvas.drawCircle(center.x, center.y, radii[i], fillPaint);
            }
            paint.setAlpha(alphas[i]);
            canvas.drawCircle(center.x, center.y, radii[i], paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("AnimatedRippleView", "onSizeChanged: w: " + w + " h: " + h);
        // Rings are centred on the view; the centre stays at (0, 0) until the first size change.
        center.x = w / 2;
        center.y = h / 2;
    }
}
