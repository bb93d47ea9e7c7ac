/*
 * Indeterminate spinner: two arcs 180 degrees apart rotate 10 degrees per frame while their length
 * swings between 10 and 160 degrees, each pass drawing an offset copy first as a shadow. onDraw
 * advances this state and calls invalidate to request the next frame. onSizeChanged builds both
 * rectangles and resets the length, so it must run before the first draw.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dorvania.yicamera.R;

public class RotateLoading extends View {

    private Paint paint;
    /**
     * Angles are in degrees, and the second arc stays 180 degrees ahead of this one.
     */
    private int startAngle = 10;
    private float arcLength;
    private int color;
    private boolean increase = true;
    /**
     * Degrees both arcs advance per frame.
     */
    private int oppositeAngleDelay = 10;
    private int strokeWidth;
    private int oppositeStartAngle = startAngle + 180;
    private RectF outerRect;
    private RectF innerRect;
    /**
     * Pixel shift of the shadow ring to the right and down from the main ring.
     */
    private int ringOffset;



    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RotateLoading(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * init the params
     */
    private void init(Context context, AttributeSet attrs) {
        color = Color.WHITE;
        strokeWidth = dpToPx(context, 6);
        ringOffset = dpToPx(getContext(), 2);

        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RotateLoading);
            color = ta.getColor(R.styleable.RotateLoading_rtl_a_color, Color.WHITE);
            strokeWidth = ta.getDimensionPixelSize(R.styleable.RotateLoading_rtl_b_strokeWidth,dpToPx(context, 6));
            // Read as a plain integer and used as pixels, while the default is converted from 2
            // dp.
            ringOffset = ta.getInt(R.styleable.RotateLoading_rtl_c_ringOffset, dpToPx(context, 2));
            ta.recycle();
        }

        paint = new Paint();

        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }


    public int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.parseColor("#1a000000"));

        // 画偏移的阴影圆弧
        canvas.drawArc(innerRect, startAngle, arcLength, false, paint);
        // The shadow rectangle is the main one shifted by ringOffset, so the shadow arcs sit down
        // and to the right behind the main arcs.
        canvas.drawArc(innerRect, oppositeStartAngle, arcLength, false, paint);
        paint.setColor(color);

        // 画圆弧
        canvas.drawArc(outerRect, startAngle, arcLength, false, paint);
        canvas.drawArc(outerRect, oppositeStartAngle, arcLength, false, paint);

        startAngle += oppositeAngleDelay;
        oppositeStartAngle += oppositeAngleDelay;
        // The angles wrap only above 360: 360 stays, and 370 becomes 10.
        if (startAngle > 360) {
            startAngle = startAngle - 360;
        }
        if (oppositeStartAngle > 360) {
            oppositeStartAngle = oppositeStartAngle - 360;
        }

        // Growing adds 2.5 and shrinking removes 5, so from 160 the arc takes 30 frames to reach
        // 10 and 60 frames to return; both land exactly on the ends, which the equality check
        // below relies on to flip direction.
        if (increase) {
            if (arcLength < 160) {
                arcLength += 2.5;
                invalidate();
            }
        } else {
            if (arcLength > 10) {
                arcLength -= 5;
                invalidate();
            }
        }

        if (arcLength == 160 || arcLength == 10) {
            increase = !increase;
            invalidate();
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        arcLength = 160;
        // Inset by twice the stroke width on every side so the stroke stays inside the view.
        outerRect = new RectF(strokeWidth * 2, strokeWidth * 2, w - strokeWidth * 2, h - strokeWidth * 2);
        innerRect = new RectF(strokeWidth * 2 + ringOffset, strokeWidth * 2 + ringOffset, w - strokeWidth * 2 + ringOffset, h - strokeWidth * 2 + ringOffset);
    }



    public void setRotateLodingListenner(RotateLoadingListener rotateLodingListenner) {
    }

    public interface RotateLoadingListener {
    }
}
