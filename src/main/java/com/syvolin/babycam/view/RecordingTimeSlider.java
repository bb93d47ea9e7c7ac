/*
 * Draws a horizontal time ruler for a recording. It shows tick marks every half second, an mm:ss
 * label on every fourth tick, and a fixed indicator line at the center for the current time.
 * onMeasure stores the padded content size and derives the tick spacing, init prepares the paints
 * and vertical positions, and onDraw lays the ticks out around currentTime. start moves
 * currentTime upward in real milliseconds with a linear ValueAnimator and redraws on each update,
 * while stop and detaching from the window discard the animator.
 */
package com.syvolin.babycam.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.syvolin.babycam.R;

import java.text.DecimalFormat;

public class RecordingTimeSlider extends View {

    private static final String TAG = "RecordingTimeSlider";

    private int maxRange = 1000 * 60 * 5;//播放时长
    private int currentTime = 0;//当前播放时间
    private int mainMarkWidthDp = 2;
    private int subMarkWidthDp = 1;
    private int mainMarkHeightDp = 30;
    private int subMarkHeightDp = 16;
    private int MainGaps = 5;//主刻度的个数
    private int SubGaps = 4;//主刻度之间副刻度的个数
    private int SubTimeGap = 500;//刻度之间的时间跨度
    private int MainTimeGap = 2000;//主刻度之间的时间跨度
    private int dwidth = 0;
    private int dheight = 0;
    private int MainGapSize = 0;
    private int SubGapSize = 0;
    private float MainGapWidth = 0;
    private float MainGapHeight = 0;
    private float SubGapWidth = 0;
    private float SubGapHeight = 0;
    private int SubTimeGapWidth = 0;
    private Paint textPaint;
    private Paint markPaint;
    /**
     * textY is the label baseline and markY the top of the tick marks; init computes both once
     * from the text size.
     */
    private int textY = 0;
    private int markY = 0;
    private Drawable indicator;
    private int textSize = 14;
    private int textColor = 0xff9b9b9b;
    private int martColor = 0xffc7c7c7;
    private ValueAnimator animator = null;

    public RecordingTimeSlider(Context context) {
        super(context);
        init();
    }

    public RecordingTimeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * SubTimeGapWidth is pixels per tick: with dwidth 1010, each of the 20 visible ticks gets 1010
     * / 20 = 50 px, and integer division drops the remainder.
     */
    private void calculateSize() {
        this.MainGapHeight = dpToPx(mainMarkHeightDp);
        this.MainGapWidth = dpToPx(mainMarkWidthDp);
        this.SubGapHeight = dpToPx(subMarkHeightDp);
        this.SubGapWidth = dpToPx(subMarkWidthDp);
        this.SubTimeGapWidth = dwidth / (MainGaps * SubGaps);
    }


    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

            private float spToPx(int sp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp,getResources().getDisplayMetrics());
    }

    /**
     * Takes whole seconds: 125 gives "02:05", and minutes are not wrapped into hours, so 3600
     * gives "60:00".
     */
    private String getProgress(int progress) {
        DecimalFormat decimalFormat = new DecimalFormat("00");
        int minute = progress / 60;
        int second = progress % 60;
        return decimalFormat.format(minute) + ":" + decimalFormat.format(second);
    }

    private void init() {
        textPaint = new Paint();
        textPaint.setTextSize(spToPx(textSize));
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        markPaint = new Paint();
        markPaint.setAntiAlias(true);
        markPaint.setColor(martColor);
        Rect tr = new Rect();
        textPaint.getTextBounds("0", 0, 1, tr);
        // Here textY first holds the pixel height of the digit "0", and the marks start 6dp below
        // it; the next step turns textY into a baseline using that height and the font's ascent
        // and descent.
        textY = tr.bottom - tr.top;
        markY = textY + (int) dpToPx(6);
        textY = textY / 2 + (int) (Math.abs(textPaint.ascent()) - textPaint.descent()) / 2;
        indicator = getResources().getDrawable(R.drawable.recording_time_slider_indicator, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The window spans 5 * 4 * 500 = 10000 ms, centered on currentTime.
        int range = MainGaps * SubGaps * SubTimeGap;
        //计算当前头和尾的时间
        //当前指示起始位置；
        int timePoint = currentTime - range / 2;
        int start = 0;
        // Times below zero are not drawn: with currentTime 2000 and dwidth 1000, timePoint -3000
        // gives start 300, so "00:00" sits 200 px left of center. Otherwise ticks begin at the
        // next multiple of 500 ms: with currentTime 7300, timePoint 2300 gives start 200 * 1000 /
        // 10000 = 20 px and timePoint 2500.
        if (timePoint < 0) {
            start = (int) ((-timePoint) * dwidth * 1.0f / range);
            timePoint = 0;
        } else {
            start = (int) ((SubTimeGap - (timePoint % SubTimeGap)) * dwidth * 1.0f / range);
            timePoint = (timePoint / SubTimeGap + 1) * SubTimeGap;
        }

        // Each step moves one tick in pixels and SubTimeGap in time; in the last example the main
        // tick at 4000 ms lands at 20 + 3 * 50 = 170 px.
        for (int i = start; i < dwidth; i += SubTimeGapWidth, timePoint += SubTimeGap) {
            boolean isMain = timePoint % (MainTimeGap) == 0;
            if (isMain) {
                String progress = this.getProgress(timePoint / 1000);
                float measureText = textPaint.measureText(progress);
                canvas.drawText(progress, i - measureText / 2, textY, textPaint);
                markPaint.setStrokeWidth(dpToPx(2));
                canvas.drawLine(i * 1.0f, markY, i * 1.0f, markY + MainGapHeight, markPaint);
            } else {
                markPaint.setStrokeWidth(dpToPx(1));
                canvas.drawLine(i * 1.0f, markY, i * 1.0f, markY + SubGapHeight, markPaint);
            }
        }
        // The indicator is 2dp wide, centered on the content width, and runs from the top of the
        // marks down to the bottom padding.
        indicator.setBounds(dwidth / 2 - (int) (dpToPx(2)) / 2, markY, dwidth / 2 + (int) (dpToPx(2)) / 2, dheight - getPaddingBottom());
        indicator.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        dwidth = (width - this.getPaddingLeft() - this.getPaddingRight());
        dheight = (height - this.getPaddingTop() - this.getPaddingBottom());
        this.calculateSize();
    }


    public void reset() {
        currentTime = 0;
        invalidate();
    }

    /**
     * Calling this while the animator runs does nothing. The animated value is milliseconds over a
     * duration of maxRange ms, so currentTime tracks elapsed time until it stops at maxRange.
     */
    public void start() {
        if (animator == null) {
            animator = ValueAnimator.ofInt(0, this.maxRange);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(this.maxRange);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentTime = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else if (animator.isPaused()) {
            animator.resume();
        }
    }

    /**
     * Ends the animation and drops it, so the next start begins again from 0; until then
     * currentTime keeps its last value.
     */
    public void stop() {
        if (animator != null) {
            animator.pause();
            animator.cancel();
        }
        animator = null;
    }
}
