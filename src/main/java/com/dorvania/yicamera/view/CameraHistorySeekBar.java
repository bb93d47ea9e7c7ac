/*
 * Draws a scrollable, zoomable time axis for history playback. A fixed pointer at the center marks
 * progressTime, while ticks, HH:mm labels and event blocks are placed by their distance from
 * baseTime, which is the progress time truncated to the hour. seekToTime and
 * setMode/setLongScaleCount set the scale and the pixel offsets. A touch drag only shifts
 * scrollOffset and reports a tentative time; the release commits it to progressTime. A pinch, or
 * holding still during a drag, steps among three tick intervals and animates the change over 25
 * frames posted on a Handler; meanwhile ticks, labels, drags and setProgress are suspended.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.syvolin.base.bean.SeekBarEvent;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CameraHistorySeekBar extends View {
    private final Paint longScalePaint;
    private final Paint shortScalePaint;
    private final Paint pointerPaint;
    private final Paint timeTextPaint;
    /**
     * Milliseconds covered by one pixel, equal to intervalMs * longScaleCount / viewWidthPx; 30
     * min * 4 over 1000 px gives 7200. Drag distances become time through it, as do pixelToTime
     * and secondsToPixels.
     */
    private double millisPerPixel;
    private boolean eventBottomIndent;
    private float longScaleHeight;
    private float shortScaleHeight;
    private int longScaleWidth;
    private int shortScaleWidth;
    private int longScaleColor;
    private int shortScaleColor;
    private int timeFontColor;
    private int pointerColor;
    private float pointerWidth;
    private int shortScaleBaseCount;
    private int longScaleCount;
    private long intervalMs;
    private int totalShortTicks;
    private float timeTextSize;
    /**
     * basePixelsPerSecond is the resting scale used for ticks' offset and event blocks;
     * pixelsPerSecond is only the in-between scale during a zoom animation.
     */
    private float basePixelsPerSecond;
    private float pixelsPerSecond;
    /**
     * baseScrollOffset is the committed x of baseTime; scrollOffset adds the live drag distance to
     * it. Both are in view pixels.
     */
    private float baseScrollOffset;
    private float scrollOffset;
    /**
     * baseTime is progressTime with minutes, seconds and millis cleared in the local time zone;
     * tick index 0 sits at it and each long tick adds intervalMs.
     */
    private long baseTime;
    private long progressTime;
    /**
     * Wall-clock time taken at touch down; drags past it are neither reported nor committed.
     */
    private long maxTime;
    private Drawable backgroundDrawable;
    private Drawable eventDrawable;


    /**
     * Taken from the screen width rather than getWidth(); the scale math uses it while drawing
     * uses getWidth(), so labels match tick spacing as long as the two widths agree.
     */
    private int viewWidthPx;
    /**
     * Mode 0 is the inset bar with 4 long ticks and a background; mode 1 spans the whole screen
     * with 7 ticks and no background.
     */
    private int mode;

    private boolean hasEvents;
    private List<SeekBarEvent> events;
    /**
     * Pixel left/right of each event block drawn on the last non-animated frame, rebuilt on every
     * drawEvents.
     */
    private List<Pair<Integer, Integer>> eventRanges;


    /**
     * x of the active pointer when it became active; MOVE measures the drag from here, not from
     * the previous move.
     */
    private float lastTouchX;
    private boolean isDragging;
    private ProgressChangeListener progressListener;
    /**
     * Long-tick intervals in ms (5, 30 and 240 minutes); index 1 matches the 30 min default of
     * intervalMs, and a higher index means a coarser axis.
     */
    private int[] scaleIntervals;
    private int currentScaleIndex;
    private int previousScaleIndex;
    private boolean isAnimating;
    /**
     * x of baseTime during the zoom animation, the animated counterpart of scrollOffset.
     */
    private float timeOffset;
    private Handler handler;
    /**
     * Cumulative interval change for each of the 25 animation frames, from computeAnimIntervals.
     */
    private long[] animIntervals;
    private int animStep;
    private boolean isMoving;
    public boolean isZooming;
    /**
     * Last per-event factor from the detector, clamped to 0.1..10; only which side of 1 it falls
     * on matters to adjustZoom.
     */
    private double zoomFactor;
    private int activePointerId;
    private ScaleStatsListener scaleStatsListener;
    private ScaleGestureDetector scaleDetector;

    private int styleType;
    private Context context;
    static private int CLOUD_STYLE = 1;

    /**
     * Feeds pinch gestures into the zoom: while a pinch runs, isZooming makes onTouchEvent ignore
     * down and move events, and at its end the last factor picks a zoom step.
     */
    private class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isZooming = true;
            AntsLog.d("CameraHistorySeekBar", "onScaleBegin...");
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            detector.getFocusX();
            detector.getFocusY();
            // getScaleFactor is the change since the previous scale event, so zoomFactor reflects
            // only the last movement of the pinch, not the whole gesture.
            zoomFactor = detector.getScaleFactor();
            zoomFactor = Math.max((double) 0.1F, Math.min(zoomFactor, 10.0D));
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            super.onScaleEnd(scaleGestureDetector);
            AntsLog.d("CameraHistorySeekBar", "onScaleEnd...");
            adjustZoom();
            // The listener is told even when adjustZoom returned without zooming (no events, or an
            // animation running); a factor of exactly 1 reports STATE_REDUCE_SCALE.
            if (scaleStatsListener != null)
                if (zoomFactor < 1) {
                    scaleStatsListener.onScaleStateChanged(ScaleStatsListener.STATE_INCREASE_SCALE);
                } else {
                    scaleStatsListener.onScaleStateChanged(ScaleStatsListener.STATE_REDUCE_SCALE);
                }
            isZooming = false;
        }
    }

    /**
     * Moves one step along scaleIntervals: below 1 (fingers pinching together) goes to the next
     * coarser interval, above 1 to the next finer one, clamped to the ends. Nothing happens
     * without events or while animating, and the animation starts only if the index changed, so a
     * pinch-in at index 2 stays at 2.
     */
    private void adjustZoom() {
        if (isAnimating || !hasEvents) {
            return;
        }

        AntsLog.d("factor", "" + zoomFactor);

        previousScaleIndex = currentScaleIndex;

        if (zoomFactor < 1) {
            currentScaleIndex += 1;
            if (currentScaleIndex > scaleIntervals.length - 1) {
                currentScaleIndex = scaleIntervals.length - 1;
            }
        } else if (zoomFactor > 1) {
            currentScaleIndex -= 1;

            if (currentScaleIndex < 0) {
                currentScaleIndex = 0;
            }
        }

        if (previousScaleIndex != currentScaleIndex) {
            startScaleAnimation();
        }

    }

    public CameraHistorySeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Defaults must be set before initResources, because setMode there runs setLongScaleCount and
     * seekToTime using intervalMs, shortScaleBaseCount and progressTime, which is still 0 at that
     * point.
     */
    public CameraHistorySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        longScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shortScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shortScaleColor = 0x1A000000;
        longScaleColor = 0x1A000000;
        timeFontColor = 0x4D242424;
        pointerColor = 0xFF30373F;
        intervalMs = 1800000;
        timeTextSize = 30;
        shortScaleBaseCount = 5;
        longScaleCount = 4;
        mode = 0;
        hasEvents = false;
        eventBottomIndent = true;
        pointerWidth = 4;
        eventRanges = new ArrayList<>();
        isAnimating = false;
        isMoving = false;
        isZooming = false;
        scaleIntervals = new int[]{5 * 60 * 1000, 30 * 60 * 1000, 240 * 60 * 1000};
        currentScaleIndex = 1;
        previousScaleIndex = 1;
        // The no-argument Handler binds to the constructing thread's looper, the UI thread for a
        // view, and drives the 20 ms animation frames.
        handler = new Handler();
        canStartDrag = true;
        animRunnable = new Runnable() {
            @Override
            public void run() {

                // Interval for this frame is the old one plus the cumulative change; going from 30
                // to 5 minutes, the first frame moves by 25/325 of -25 minutes.
                float interval = scaleIntervals[previousScaleIndex] + animIntervals[animStep];

                pixelsPerSecond = (float) (viewWidthPx * 1.0 / (longScaleCount * interval / 1000f));
                // Places baseTime so progressTime stays under the center, as seekToTime does but
                // with the animated interval; the int cast and /1000 round to whole seconds.
                timeOffset = ((int) (longScaleCount * interval / 2f - (progressTime - baseTime))) / 1000 * pixelsPerSecond;

                invalidate();
                animStep++;

                // Frames 0..24 are drawn, the last with the full target interval. Then the target
                // becomes intervalMs and setMode recomputes the resting scale and offsets, which
                // also resets longScaleCount to the mode's default.
                if (animStep < 25) {
                    handler.postDelayed(animRunnable, 20);
                } else {
                    isAnimating = false;
                    intervalMs = scaleIntervals[currentScaleIndex];
                    setMode(mode);
                    resetTouchState();
                    return;
                }
            }
        };
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CameraHistorySeekBar);
        // The style attribute picks the drawables; a value of 1 (CLOUD_STYLE) selects the cloud
        // ones.
        this.styleType = typedArray.getInt(R.styleable.CameraHistorySeekBar_chsb_a_style, 0);
        typedArray.recycle();
        initResources();
    }

    // Splits the total change into cumulative, shrinking steps; the last entry is the total itself.
    private long[] computeAnimIntervals(float factor, int count, long total) {
        // With factor 1 and count 25 the weights run 25, 24, ..., 1 and sum to 325, so step k adds
        // (25 - k) / 325 of total; a negative total, when zooming to a finer interval, shrinks the
        // interval the same way.
        float weightSum = 0.0F;

        for(int step = 0; step < count; ++step) {
            weightSum += (float)(count - step * factor);
        }

        double unit = (double)((float)total / weightSum);
        long[] result = new long[count];

        for(int step = 0; step < count - 1; ++step) {
            if (step < count - 1) {
                result[step] = (long)((float)(count - step * factor) * unit);
                if (step > 0) {
                    result[step] += result[step - 1];
                }
            }
        }
        // Setting the last entry directly absorbs the rounding of the long casts, so the animation
        // ends exactly on the target.
        result[count - 1] = total;

        return result;
    }

    /**
     * Tick sizes come from dp values and the style picks the background and event drawables;
     * setMode(0) sets the initial scale before the scale detector is attached.
     */
    private void initResources() {
        this.shortScaleHeight = (float)dpToPx(this.getContext(), 10.0F);
        this.longScaleHeight = (float)dpToPx(this.getContext(), 22.0F);
        this.shortScaleWidth = dpToPx(this.getContext(), 1.0F);
        this.longScaleWidth = dpToPx(this.getContext(), 1.0F);
        this.backgroundDrawable = this.getResources().getDrawable(this.styleType == CLOUD_STYLE ? R.drawable.cloud_seek_bg : R.drawable.time_axis_bg);
        this.getResources().getDrawable(R.drawable.cloud_seek_bg);
        this.eventDrawable = this.getResources().getDrawable(this.styleType == CLOUD_STYLE ? R.drawable.cloud_event_bg : R.drawable.camera_time_axis_new);
        Color.argb(127, 209, 52, 81);
        this.setMode(0);
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), new ZoomGestureListener());
    }

    /**
     * Same visibility test as drawEventBlock, but placed with the animated scale and timeOffset,
     * and nothing is recorded in eventRanges.
     */
    private void drawAnimatingEvent(Canvas canvas, SeekBarEvent event) {
        long startTime = event.getStartTime();
        long endTime = event.getEndTime();
        int left = (int)((float)(startTime - baseTime) * 1.0F / 1000.0F * pixelsPerSecond + (float)timeOffset);
        int right = (int)((float)(endTime - baseTime) * 1.0F / 1000.0F * pixelsPerSecond + timeOffset);
        if (left >= 0 || right >= 0) {
            if (left <= this.getWidth() || right <= this.getWidth()) {
                Rect bounds = new Rect();
                bounds.left = left;
                bounds.right = right;
                bounds.top = 0;
                // With bottom indentation on, blocks stop above the label band measured by
                // getFontHeight.
                bounds.bottom = this.eventBottomIndent ? this.getHeight() - this.getFontHeight() : this.getHeight();
                this.eventDrawable.setBounds(bounds);
                this.eventDrawable.draw(canvas);
            }
        }
    }

    private void drawBackground(Canvas canvas) {
        if (this.mode != 1) {
            // Stops above the bottom label band.
            this.backgroundDrawable.setBounds(0, 0, this.getWidth(), this.getHeight() - this.getFontHeight());
            this.backgroundDrawable.draw(canvas);
        }
    }

    private void drawEventBlock(Canvas canvas, SeekBarEvent event) {

        long startTime = event.getStartTime();
        long endTime = event.getEndTime();
        // x is the seconds since baseTime times px per second plus the offset; an event 15 min
        // after baseTime at 0.1389 px/s with offset 375 starts at 125 + 375 = 500.
        int left = (int) ((float) (startTime - baseTime) * 1.0F / 1000.0F * basePixelsPerSecond + scrollOffset);
        int right = (int) ((float) (endTime - baseTime) * 1.0F / 1000.0F * basePixelsPerSecond + scrollOffset);

        // Drawn if some edge is at or right of 0 and some edge is at or left of the width, so a
        // block spanning past both edges passes too.
        if (left >= 0 || right >= 0) {
            if (left <= this.getWidth() || right <= this.getWidth()) {
                Rect bounds = new Rect();
                bounds.left = left;
                bounds.right = right;
                bounds.top = 0;
                bounds.bottom = this.eventBottomIndent ? this.getHeight() - this.getFontHeight() : this.getHeight();
                Pair range = new Pair(Integer.valueOf(left), Integer.valueOf(right));
                this.eventRanges.add(range);
                this.eventDrawable.setBounds(bounds);
                this.eventDrawable.draw(canvas);
            }
        }
    }

    private void drawEvents(Canvas canvas) {
        if (events == null)
            return;
        eventRanges.clear();
        for (SeekBarEvent event : events) {
            if (isAnimating) {
                drawAnimatingEvent(canvas, event);
            } else {
                drawEventBlock(canvas, event);
            }
        }
    }



    private void drawLongScale(Canvas canvas) {
        // Centers the tick vertically in the area above the label band.
        float centerY = (this.getHeight() - this.getFontHeight() - this.longScaleHeight) / 2.0F;
        float stepWidth = (float) this.getWidth() / longScaleCount;

        float offset = scrollOffset;
        // Covers three view widths, starting one width left of where baseScrollOffset puts the
        // left edge, enough for a drag of up to a view width either way. With width 1000, 4 ticks
        // (step 250) and baseScrollOffset 375: iStart = (int) -1.5 - 4 = -5, iEnd = 7; i = -1 is
        // the first on screen at x 125, and i = 3 at 1125 ends the loop.
        int iStart = (int) (-(baseScrollOffset / stepWidth)) - longScaleCount;
        int iEnd = iStart + longScaleCount * 3;
        for (int i = iStart; i <= iEnd; i++) {
            float x = i * stepWidth + offset + (float) (this.longScaleWidth / 2);
            float y = centerY + this.longScaleHeight;
            if (x < 0.0F) {
                continue;
            }

            if (x > (float) this.getWidth()) {
                break;
            }

            this.longScalePaint.setStrokeWidth((float) this.longScaleWidth);
            this.longScalePaint.setColor(this.longScaleColor);
            canvas.drawLine(x, centerY, x, y, this.longScalePaint);
        }

    }

    private void drawShortScale(Canvas canvas) {
        float centerY = (this.getHeight() - this.getFontHeight() - this.shortScaleHeight) / 2.0F;
        // With the defaults that is 5 * 4 = 20 steps of width / 20, one short tick per 6 minutes
        // at a 30 min interval.
        float stepWidth = (float) this.getWidth() / totalShortTicks;
        float offset = scrollOffset;
        int iStart = (int) (-(baseScrollOffset / stepWidth)) - totalShortTicks;
        int iEnd = iStart + totalShortTicks * 3;
        for (int i = iStart; i <= iEnd; i++) {
            // Every shortScaleBaseCount-th index falls on a long tick, so it is left to
            // drawLongScale.
            if (i % shortScaleBaseCount == 0) {
                continue;
            }

            float x = (i) * stepWidth + offset + (float) (this.shortScaleWidth / 2);
            float y = centerY + this.shortScaleHeight;
            if (x < 0.0F) {
                continue;
            }

            if (x > (float) this.getWidth()) {
                break;
            }

            this.shortScalePaint.setStrokeWidth((float) this.shortScaleWidth);
            this.shortScalePaint.setColor(this.shortScaleColor);
            canvas.drawLine(x, centerY, x, y, this.shortScalePaint);
        }
    }

    private void drawTimeLabels(Canvas canvas) {
        float stepWidth = (float) this.getWidth() / longScaleCount;
        float offset = scrollOffset;
        int iStart = (int) (-(baseScrollOffset / stepWidth)) - longScaleCount;
        int iEnd = iStart + longScaleCount * 3;
        for (int i = iStart; i <= iEnd; i++) {
            float x = i * stepWidth + offset;
            float labelX = x + (float) (this.longScaleWidth / 2);
            if (labelX < 0.0F) {
                continue;
            }

            if (labelX > (float) this.getWidth()) {
                break;
            }
            Calendar calendar = new GregorianCalendar();
            // Label time follows the tick index, matching drawLongScale's positions; the string is
            // a zero-padded 24-hour HH:mm before formatting.
            calendar.setTimeInMillis(baseTime + i * intervalMs);
            int h = calendar.get(Calendar.HOUR_OF_DAY);
            int m = calendar.get(Calendar.MINUTE);
            String time = "";
            time += h < 10 ? "0" + h : "" + h;
            time += ":";
            time += m < 10 ? "0" + m : "" + m;

            this.timeTextPaint.setTextSize(this.timeTextSize);
            this.timeTextPaint.setColor(this.timeFontColor);
            // Text starts 10 px right of the tick, and its baseline sits 10 px above the bottom.
            canvas.drawText(DateTimeUtil.formatTimeOfDay(time), x + 10f, (float) (this.getBaseLine() - 10), this.timeTextPaint);
        }
    }


    private int getBaseLine() {
        return this.getHeight();
    }

    /**
     * Height of the bottom label band: text height from top to descent at timeTextSize, rounded
     * up, plus 2 px.
     */
    private int getFontHeight() {
        Paint paint = new Paint();
        paint.setTextSize(this.timeTextSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return (int)(Math.ceil((double)(fontMetrics.descent - fontMetrics.top)) + 2.0D);
    }


    /**
     * Keeps scrolling parents from taking over the drag.
     */
    private void disallowParentIntercept() {
        if (this.getParent() != null) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    public long getProgress() {
        return this.progressTime;
    }

    /** The time (ms) under pixel x as the bar stands, moved by a drag not yet committed to progressTime. */
    public long pixelToTime(float x) {
        // Starts from progressTime under the center and subtracts any uncommitted drag, scaled by
        // millisPerPixel; at width 1000, 7200 ms/px and no drag, x = 600 lies 720000 ms (12 min)
        // later.
        return progressTime + (long) ((x - getWidth() / 2f - (scrollOffset - baseScrollOffset)) * millisPerPixel);
    }

    /** How many pixels the given number of seconds spans at the current scale. */
    public int secondsToPixels(long seconds) {
        // Truncates; 60 s at 7200 ms/px is 8 px.
        return (int) (seconds * 1000L / millisPerPixel);
    }

    /** The times (ms) under the two pixels, as (left, right). */
    public Pair<Long, Long> getTimeRange(float leftX, float rightX) {
        return new Pair<>(pixelToTime(leftX), pixelToTime(rightX));
    }

    /**
     * If the lifted pointer was the active one, tracking moves to pointer 0, or to pointer 1 when
     * 0 lifted, and the drag is measured again from that pointer's x.
     */
    private void handlePointerUp(MotionEvent event) {
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {

            int newIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = event.getX(newIndex);
            activePointerId = event.getPointerId(newIndex);
        }
    }

    private void startDragging() {
        // Reports dragging every time it is called, and MOVE calls it on every handled move.
        isDragging = true;
        if (progressListener != null) {
            progressListener.onDragStateChanged(true);
        }
    }

    private void stopDragging() {
        isDragging = false;
        if (progressListener != null) {
            progressListener.onDragStateChanged(false);
        }
    }

    /**
     * Makes the current scrollOffset the new base and moves progressTime by the drag. Dragging
     * right (positive deltaX) goes back in time, so +100 px at 7200 ms/px is 12 min earlier.
     * baseTime is unchanged, so the ticks keep their place.
     */
    private void commitScroll(float deltaX) {
        baseScrollOffset = scrollOffset;
        progressTime = (long) (progressTime - deltaX * millisPerPixel);
    }

    /**
     * Clears the long-press timer state and allows one more long-press zoom.
     */
    private void resetTouchState() {
        downX = 0.0F;
        downTime = 0L;
        canStartDrag = true;
    }

    // A factor above 1 makes adjustZoom step to the next finer scale.
    private void triggerZoomAdjust() {
        zoomFactor = 2;
        adjustZoom();
    }
    /**
     * Starts a 25-frame move from the previous interval to the current one: frame 0 is computed
     * and drawn here, and animRunnable, posted 20 ms later, computes frames from animStep 0
     * onward.
     */
    private void startScaleAnimation() {
        isAnimating = true;
        animStep = 0;
        int stepCount = 25;
        // Negative when zooming to a finer interval.
        int intervalChange = scaleIntervals[currentScaleIndex] - scaleIntervals[previousScaleIndex];
        animIntervals = computeAnimIntervals(1.0F, stepCount, intervalChange);

        float interval = scaleIntervals[previousScaleIndex] + animIntervals[animStep];

        pixelsPerSecond = (float) (viewWidthPx * 1.0 / (longScaleCount * interval / 1000f));
        float offset = ((int) (longScaleCount * interval / 2f - (progressTime - baseTime))) / 1000 * pixelsPerSecond;
        timeOffset = offset;

        invalidate();
        handler.postDelayed(animRunnable, 20);
    }

    private Runnable animRunnable;
    private long downTime;
    private float downX;
    private boolean canStartDrag;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * The call order sets the layering: background, events, ticks and labels, then the pointer on
     * top. Ticks and labels are skipped during animation because they use the resting scale.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawEvents(canvas);
        if (!isAnimating) {
            drawShortScale(canvas);
            drawLongScale(canvas);
            drawTimeLabels(canvas);
        }
        drawPointer(canvas);
    }

    private void drawPointer(Canvas canvas) {
        this.pointerPaint.setColor(pointerColor);
        this.pointerPaint.setStrokeWidth(pointerWidth);

        // Centered on the view; the line runs the full height, over the label band.
        float x = this.getWidth() / 2 - pointerWidth / 2.0F;
        canvas.drawLine(x, 0, x, (float) this.getBaseLine(), this.pointerPaint);
    }

    // Holding the finger still for 800 ms while dragging commits the scroll and zooms in.
    private void checkLongPressDrag(float touchX) {

        if (downTime == 0L) {
            downTime = System.currentTimeMillis();
            downX = touchX;
            return;
        }

        if (Math.abs(downX - touchX) > 10f) {
            downTime = 0L;
            downX = touchX;
            return;
        }

        long time = System.currentTimeMillis();
        long deltaTime = time - downTime;
        if (deltaTime >= 800 && canStartDrag) {
            float dx = touchX - lastTouchX;
            commitScroll(dx);
            triggerZoomAdjust();
            lastTouchX = touchX;
            canStartDrag = false;
            if (scaleStatsListener != null)
                scaleStatsListener.onScaleStateChanged(ScaleStatsListener.STATE_DRAGGING);
            // Lets ACTION_UP commit even if a pinch set isZooming meanwhile.
            isMoving = true;
        }
        downX = touchX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view still consumes the touch and only tells the listener.
        if (!this.isEnabled()) {
            if (progressListener != null)
                progressListener.onTouchDisabled();
            return true;
        }

        // The scale detector sees every event first, so onScaleBegin can set isZooming before this
        // switch runs.
        scaleDetector.onTouchEvent(event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isZooming) {
                    return true;
                }

                resetTouchState();

                // On ACTION_DOWN there is one pointer, so this takes pointer 0.
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                int index = event.findPointerIndex(activePointerId);
                lastTouchX = event.getX(index);

                // Caps the drag at the current wall-clock time.
                maxTime = new Date().getTime();
                startDragging();
                disallowParentIntercept();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                // The newest pointer takes over the drag, measured from its own x.
                int pointerIndex = event.getPointerCount() - 1;
                lastTouchX = event.getX(pointerIndex);
                activePointerId = event.getPointerId(pointerIndex);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:

                if (isZooming) {
                    return true;
                }

                if (!isDragging) {
                    break;
                }

                if (isAnimating) {
                    break;
                }

                try {

                    int pointerIdx = event.findPointerIndex(activePointerId);
                    float currentX = event.getX(pointerIdx);

                    float dx = currentX - lastTouchX;
                    // Sub-pixel moves are ignored without redrawing.
                    if (Math.abs(dx) < 1f) {
                        return true;
                    }

                    // The offset is the base plus the total drag since lastTouchX, not a sum of
                    // per-move steps.
                    scrollOffset = baseScrollOffset + dx;
                    invalidate();
                    startDragging();
                    disallowParentIntercept();

                    if (progressListener != null) {
                        // Tentative time reported with fromUser true; a time past maxTime is
                        // simply not reported.
                        long adjustedTime = progressTime - (long) (dx * millisPerPixel);

                        if (adjustedTime <= maxTime) {
                            progressListener.onProgressChanged(adjustedTime, true);
                        }

                    }

                    checkLongPressDrag(currentX);

                } catch (Exception e) {
                    // the tracked pointer may be gone; ignore this move
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);

                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                AntsLog.d("CameraHistorySeekBar", "onTouchEvent UP, mIsViewDraging:" + isDragging + ", mZooming:" + isZooming + ", isMoving:" + isMoving);

                // Commits a plain drag or one that went through the long-press zoom; a drag that
                // turned into a pinch is left uncommitted.
                if (isDragging && (!isZooming || isMoving)) {
                    int upIndex = event.findPointerIndex(activePointerId);
                    float upX = event.getX(upIndex);
                    float upDx = upX - lastTouchX;
                    long adjustedTime = progressTime - (long) (upDx * millisPerPixel);
                    // Past the current time, seekToTime(maxTime) recomputes baseTime and offsets
                    // and reports it; setProgress does nothing while an animation runs.
                    if (adjustedTime > maxTime) {
                        setProgress(maxTime);
                    } else {
                        // The last drawn scrollOffset becomes the base, and progressTime moves by
                        // the release distance.
                        commitScroll(upDx);
                    }

                    if (progressListener != null) {
                        progressListener.onProgressFinished(getProgress());
                    }
                }

                if (isDragging) {
                    stopDragging();
                }
                isMoving = false;

                invalidate();
                isZooming = false;
                break;
        }

        return true;
    }

    public void setEventScaleBottomIndentation(boolean indent) {
        eventBottomIndent = indent;
    }

    /**
     * Copies the list; null or empty clears the events and hasEvents, which also turns off
     * zooming.
     */
    public void setEvents(List<SeekBarEvent> eventList) {

        if (eventList != null && eventList.size() > 0) {
            events = new ArrayList<>(eventList);
            hasEvents = true;
        } else {
            events = null;
            hasEvents = false;
        }

        invalidate();

    }

    public void setLongScaleColor(int color) {
        this.longScaleColor = color;
    }

    /**
     * Recomputes both scale factors for the new count and re-centers on progressTime without
     * notifying the listener. The short tick total picks up a changed shortScaleBaseCount only
     * here. At 30 min and 4 ticks over 1000 px: 7200 ms per px and 1000 / 7200 ≈ 0.139 px per
     * second.
     */
    public void setLongScaleCount(int count) {
        longScaleCount = count;
        totalShortTicks = shortScaleBaseCount * longScaleCount;

        millisPerPixel = 1.0 * intervalMs * longScaleCount / viewWidthPx;
        basePixelsPerSecond = (float) (viewWidthPx * 1.0 / (intervalMs * longScaleCount / 1000));
        seekToTime(progressTime, false);
    }

    public void setLongScaleHeight(int height) {
        longScaleHeight = (float) height;
    }

    /**
     * Other values only store the mode and keep the current scale; mode 1 also hides the
     * background in drawBackground.
     */
    public void setMode(int mode) {
        this.mode = mode;
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        if (mode == 0) {
            // Leaves 20 dp on each side of the screen width.
            this.viewWidthPx = displayMetrics.widthPixels - dpToPx(this.context, 20.0F) * 2;
            this.setLongScaleCount(4);
        } else if (mode == 1) {
            this.viewWidthPx = displayMetrics.widthPixels;
            this.setLongScaleCount(7);
        }

    }

    public void setOnProgressChangeListener(ProgressChangeListener listener) {
        this.progressListener = listener;
    }

    public void setPointerColor(int color) {
        pointerColor = color;
    }

    public void setPointerWidth(float width) {
        pointerWidth = width;
    }

    /**
     * Ignored while the zoom animation runs.
     */
    public void setProgress(long time) {
        if (!isAnimating) {
            seekToTime(time, true);
        }
    }

    /**
     * Puts time under the center pointer: baseTime is the start of its hour, and scrollOffset is
     * where baseTime must sit so that half the span lies left of center. At 10:15, 30 min, 4 ticks
     * and 0.1389 px/s: (3600 - 900) s * 0.1389 = 375 px. The int cast and /1000 round to whole
     * seconds. Both offsets are reset, so any uncommitted drag is dropped.
     */
    public void seekToTime(long time, boolean callProgressListener) {
        Calendar dateCal = new GregorianCalendar();
        dateCal.setTimeInMillis(time);
        dateCal.set(Calendar.MINUTE, 0);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.set(Calendar.MILLISECOND, 0);
        progressTime = time;
        baseTime = dateCal.getTimeInMillis();

        scrollOffset = (int) (intervalMs * longScaleCount / 2L - (progressTime - baseTime)) / 1000 * basePixelsPerSecond;
        baseScrollOffset = scrollOffset;
        if (callProgressListener && progressListener != null) {
            progressListener.onProgressChanged(time, false);
        }
        invalidate();
    }

    public void setScaleStatsListener(ScaleStatsListener listener) {
        scaleStatsListener = listener;
    }

    public void setShortScaleColor(int color) {
        shortScaleColor = color;
    }

    /**
     * Reaches totalShortTicks only at the next setLongScaleCount or setMode, while drawShortScale
     * uses it directly to skip long-tick positions.
     */
    public void setShortScaleCount(int count) {
        shortScaleBaseCount = count;
    }

    public void setShortScaleHeight(float height) {
        shortScaleHeight = height;
    }

    /**
     * Truncates; 1 dp at density 2.625 is 2 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density);
    }

    public void setTimeFontColor(int color) {
        timeFontColor = color;
    }

    /**
     * INCREASE is sent after a pinch-in toward a coarser interval, REDUCE after any other pinch,
     * DRAGGING for the long-press zoom.
     */
    public interface ScaleStatsListener {
        int STATE_DRAGGING = 3;
        int STATE_INCREASE_SCALE = 1;
        int STATE_REDUCE_SCALE = 2;

        void onScaleStateChanged(int state);
    }

    /**
     * onProgressChanged has fromUser true for drags and false from seekToTime; onProgressFinished
     * gets progressTime at release; onDragStateChanged(true) can repeat during one drag.
     */
    public interface ProgressChangeListener {
        void onDragStateChanged(boolean dragging);

        void onTouchDisabled();

        void onProgressFinished(long finalProgress);

        void onProgressChanged(long currentProgress, boolean fromUser);
    }

}
