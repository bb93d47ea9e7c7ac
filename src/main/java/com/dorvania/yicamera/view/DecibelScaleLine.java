/*
 * Draws a vertical decibel scale with tick labels and a circular thumb the user drags to pick a
 * level from 90 dB at the top to 50 dB at the bottom. dbToY and yToDecibel map linearly between
 * decibels and height within the scale, using geometry fixed in onSizeChanged. Dragging moves the
 * thumb freely, while release or cancel snaps it to the nearest ten-decibel level and reports it
 * to the listener. The view always measures itself to a fixed size from its dp dimensions, label
 * width and padding.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.log.AntsLog;

import java.util.Locale;

public class DecibelScaleLine extends View {
    private Paint paint;
    private TextPaint textPaint;

    /**
     * Number of ticks and labels drawn; drawScale indexes labels up to this count, so the string
     * array needs at least this many entries.
     */
    private int levelCount = 5;
    private int drawMode = 1;
    private int scaleWidth;
    private int scaleHeight;
    private int circleRadius;
    private int topOffset;
    private int middleOffset;
    private int leftOffset;
    private int rightOffset;

    /**
     * Pixel geometry set in onSizeChanged: left is the line's x, right where labels start, top and
     * bottom the 90 and 50 dB positions, stepY the tick spacing.
     */
    float left, top, right, bottom, stepY;
    private int labelWidth;
    private String[] labels;
    /**
     * Thumb centre y; follows the finger while dragging and is reset by snapToLevel.
     */
    private float currentY;
    private float decibel;
    private OnDecibelChangedListener decibelListener;

    public DecibelScaleLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        circleRadius = ScreenUtils.dpToPx(10);
        scaleHeight = ScreenUtils.dpToPx(300);
        scaleWidth = ScreenUtils.dpToPx(60);
        // Every offset equals the circle radius, leaving room for the thumb above the top tick and
        // below the bottom one.
        topOffset = circleRadius;
        middleOffset = topOffset;
        leftOffset = middleOffset;
        rightOffset = leftOffset;
        // Initial level; onSizeChanged snaps the thumb to it once the size is known.
        decibel = 80;
        initPaints();
    }

    public DecibelScaleLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        circleRadius = ScreenUtils.dpToPx(10);
        scaleHeight = ScreenUtils.dpToPx(300);
        scaleWidth = ScreenUtils.dpToPx(60);
        topOffset = circleRadius;
        middleOffset = topOffset;
        leftOffset = middleOffset;
        rightOffset = leftOffset;
        decibel = 80;
        initPaints();
    }

    /**
     * 90 dB maps to top and each decibel moves scaleHeight/40 lower; with top 30 and scaleHeight
     * 900, 70 dB gives 30 + 20/40*900 = 480.
     */
    private float dbToY(float db) {
        return top + (90 - db) / 40F * scaleHeight;
    }


    private void drawScale(Canvas canvas) {
        AntsLog.d("DecibelScaleLine", " left: " + left + " top: " + top + " right: " + right + " bottom: " + bottom);
        paint.setColor(Color.parseColor("#7f7f7f"));
        canvas.drawLine(left, top, left, bottom, paint);
        for (int i = 0; i < levelCount; i++) {
            canvas.drawLine(left - 10, top + stepY * i, left + 10, top + stepY * i, paint);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Japanese labels longer than 16 characters are split into two lines after the 16th
            // character.
            if (Locale.getDefault().getLanguage().equals("ja") && labels[i].length() > 16) {
                String firstLine = labels[i].substring(0, 16);
                String secondLine = labels[i].substring(16);
                // At the bottom tick the extra line goes above, shifting the first line up one
                // font spacing so no text falls below the scale; other ticks put the second line
                // underneath.
                if (i == levelCount - 1) {
                    canvas.drawText(firstLine, right, top + stepY * i - fontMetrics.descent + (fontMetrics.bottom - fontMetrics.top) / 2 - textPaint.getFontSpacing(), textPaint);
                    canvas.drawText(secondLine, right, top + stepY * i - fontMetrics.descent + (fontMetrics.bottom - fontMetrics.top) / 2, textPaint);
                } else {
                    canvas.drawText(firstLine, right, top + stepY * i - fontMetrics.descent + (fontMetrics.bottom - fontMetrics.top) / 2, textPaint);
                    canvas.drawText(secondLine, right, top + stepY * i - fontMetrics.descent + (fontMetrics.bottom - fontMetrics.top) / 2 + textPaint.getFontSpacing(), textPaint);
                }
            } else {
                // Subtracting the descent and adding half the font height roughly centres the text
                // vertically on the tick.
                canvas.drawText(labels[i], right, top + stepY * i + -fontMetrics.descent + (fontMetrics.bottom - fontMetrics.top) / 2, textPaint);
            }
        }
        paint.setColor(Color.parseColor("#00BAAD"));
        // Drawn last so the thumb covers the line and tick at its position.
        canvas.drawCircle(left, currentY, circleRadius, paint);
    }

    private void initPaints() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#7f7f7f"));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5);

        textPaint = new TextPaint();
        textPaint.setColor(Color.parseColor("#242424"));
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(spToPx(13));
        labels = getResources().getStringArray(R.array.array_sound_level);
        // The measured width uses the first label alone; in Japanese only its first 16 characters
        // count, matching the split in drawScale, so that label needs at least 16 characters.
        labelWidth = (int) Math.ceil(textPaint.measureText(labels[0]));
        if (Locale.getDefault().getLanguage().equals("ja")) {
            labelWidth = (int) Math.ceil(textPaint.measureText(labels[0].substring(0, 16)));
        }
    }

    private boolean onTouchDecibel(float x, float y) {
        boolean handled;
        // Touches above top or below bottom are ignored, leaving the thumb where it was rather
        // than clamping it to an end.
        handled = y >= top && y <= bottom;
        if (handled) {
            currentY = y;
            decibel = yToDecibel(currentY);
            AntsLog.d("DecibelScaleLine", String.format(Locale.getDefault(), " current db: %.2f", decibel));
        }
        return handled;
    }

    /**
     * Rounds to the nearest ten between 50 and 90 using midpoints 55 to 85: 72 snaps to 70, 85 to
     * 90, and anything below 55, including values under 50, to 50.
     */
    private synchronized void snapToLevel(int decibel) {
        if (decibel < 55) {
            this.decibel = 50;
            currentY = dbToY(50);
        } else if (decibel < 65) {
            this.decibel = 60;
            currentY = dbToY(60);
        } else if (decibel < 75) {
            this.decibel = 70;
            currentY = dbToY(70);
        } else if (decibel < 85) {
            this.decibel = 80;
            currentY = dbToY(80);
        } else {
            this.decibel = 90;
            currentY = dbToY(90);
        }
        invalidate();
    }

    /**
     * Inverse of dbToY: with top 30 and scaleHeight 900, y 480 gives 90 - 450/900*40 = 70.
     */
    private float yToDecibel(float y) {
        return 90 - (y - top) / scaleHeight * 40;
    }

    public int spToPx(float spValue) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                spValue,
                getResources().getDisplayMetrics());
    }

    public float getDecibel() {
        return decibel;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawMode == 1) {
            drawScale(canvas);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs; the height adds two circle radii to scaleHeight, so
        // bottom in onSizeChanged lands exactly scaleHeight below top.
        int width = getPaddingLeft() + getPaddingRight() + scaleWidth + leftOffset + rightOffset + labelWidth;
        int height = getPaddingBottom() + getPaddingTop() + scaleHeight + middleOffset + topOffset;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        AntsLog.d("DecibelScaleLine", " onSizeChanged  oldw: " + oldw + " oldh" + oldh + " neww: " + w + " newh: " + h);
        left = getPaddingLeft() + leftOffset + scaleWidth / 2;
        top = getPaddingTop() + circleRadius;
        right = getPaddingLeft() + scaleWidth;
        bottom = getMeasuredHeight() - getPaddingBottom() - circleRadius;
        // Integer division happens before widening, e.g. 900/4 = 225; a scaleHeight not divisible
        // by four leaves the last tick slightly above bottom.
        stepY = scaleHeight / (levelCount - 1);
        // Places the thumb for the current or preset decibel, which setDecibel alone does not do.
        snapToLevel((int) decibel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean handled = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down on the label area right of the scale returns false, so this view gets no
                // later events of that gesture.
                if (event.getX() > right) {
                    break;
                }
                handled = onTouchDecibel(event.getX(), event.getY());
                if (handled) invalidate();
                // Claims the gesture even when y is outside the scale, so later moves still
                // arrive.
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (onTouchDecibel(event.getX(), event.getY())) {
                    invalidate();
                }
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Snaps and notifies on every release or cancel, even without movement.
                snapToLevel((int) getDecibel());
                if (decibelListener != null) {
                    decibelListener.onDecibelChanged(DecibelScaleLine.this, decibel);
                }
                handled = true;
                break;
            default:
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Only stores the value; the thumb moves to it at the next size change or release.
     */
    public void setDecibel(float decibel) {
        this.decibel = decibel;
    }

    public void setOnDecibelChangedListener(OnDecibelChangedListener listener) {
        this.decibelListener = listener;
    }

    public interface OnDecibelChangedListener {
        void onDecibelChanged(View view, float decibel);
    }

}
