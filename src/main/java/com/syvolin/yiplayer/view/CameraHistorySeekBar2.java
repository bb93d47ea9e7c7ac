/*
 * Draws a scrollable time ruler with long ticks labelled hh:mm every longScaleIntervalMs, short
 * ticks between them, events as drawable bars and a fixed vertical pointer. Positions come from
 * baseTime (progress rounded down to the hour), pixelsPerSecond and scrollOffset. setMode,
 * setLongScaleCount and setTimeInternal recompute these, in that chain. A one-finger drag shifts
 * scrollOffset, reports preview times while moving and commits progress on release. A pinch or a
 * long hold changes zoomIndex. A Handler-driven animation then redraws with interim scale fields
 * and restores the settled ones when it ends. onDraw, onTouchEvent and the animation runnable all
 * read and write the same fields.
 */
package com.syvolin.yiplayer.view;

import android.content.Context;
import android.graphics.Canvas;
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

import com.syvolin.base.bean.SeekBarEvent;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.log.AntsLog;
import com.syvolin.yiplayer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CameraHistorySeekBar2 extends View {
    private final Paint longScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint shortScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int longScaleWidth;

    private int shortScaleWidth;

    /**
     * -1 as an ARGB int is opaque white; the other -1 colour defaults below are the same.
     */
    private int longScaleColor = -1;

    private int shortScaleColor = -1;

    private float shortScaleHeight;

    /**
     * Number of long intervals spanned by contentWidth; setMode resets it to 4 or 7.
     */
    private int longScaleCount = 4;

    /**
     * 0 lays the ruler over half the 16:9 width with 4 intervals, 1 over the full width with 7;
     * other values leave the scale unchanged.
     */
    private int mode;

    /**
     * Milliseconds per long interval, set from zoomSteps[zoomIndex] when a zoom animation ends;
     * the default equals zoomSteps[1], matching the initial zoomIndex.
     */
    private long longScaleIntervalMs = 1800000L;

    private float timeFontSize = 30.0F;

    private int timeFontColor = -1;

    private int pointerColor = -1;

    private float longScaleHeight;

    private boolean hasEvents;

    private boolean eventsAtBottom;

    private List<com.syvolin.base.bean.SeekBarEvent> events;

    /**
     * Left and right pixel edges of the events drawn in the last non-animated frame; drawEvents
     * refills it.
     */
    private List<Pair<Integer, Integer>> eventHorizontals;

    private Drawable eventDrawable;

    private float pointerWidth;

    /**
     * Committed playback time in epoch ms; applyDrag shifts it and setTimeInternal replaces it.
     */
    private long progress;

    /**
     * Interim pixels per second, used only while a zoom animation runs, together with drawOffset.
     */
    private float pixelsPerMs;

    /**
     * Settled pixels per second: contentWidth divided by the whole seconds spanned by
     * longScaleCount intervals.
     */
    private float pixelsPerSecond;

    private float drawOffset;

    /**
     * x of baseTime at the settled scale; it follows the finger during a drag.
     */
    private float scrollOffset;

    private ScaleGestureDetector scaleDetector;

    /**
     * Last previewed or set time; xToTime measures from it.
     */
    private long anchorTime;

    /**
     * progress rounded down to the whole hour; tick index 0 and its label sit at this time.
     */
    private long baseTime;

    /**
     * scrollOffset when the drag began or was last committed; move deltas are added to it, and the
     * tick loops derive their index range from it.
     */
    private float baseOffset;

    private boolean isDragging;

    private int zoomIndex;

    /**
     * Last pinch scale factor, clamped to [0.1, 10]; below 1 moves to a longer interval, above 1
     * to a shorter one, and a long hold forces 2.0.
     */
    private double zoomFactor;

    private int[] zoomSteps;

    private Handler handler;

    private Runnable runnable;

    private boolean isAnimating;

    private long[] animationSteps;

    /**
     * Latest reachable time, taken from the wall clock at ACTION_DOWN; drags may not settle past
     * it.
     */
    private long maxProgress;

    private int animationStep;

    private long touchStartTime;

    private float lastRawX;

    private int previousZoomIndex;

    /**
     * True until a long hold fires its zoom; reset on finger down and when the animation ends.
     */
    private boolean dragArmed;

    /**
     * Set by a long-hold zoom so that the release still commits the drag.
     */
    private boolean isMoving;

    public boolean isZooming;

    private OnProgressChangeListener progressListener;

    /**
     * Width in px that the visible span maps to, computed by setMode; every scale factor divides
     * by it.
     */
    private int contentWidth;

    /**
     * x of the active pointer at finger down or at the last re-base; move deltas are measured from
     * here, not from the previous move.
     */
    private float lastTouchX;

    private int shortScaleCount = 5;

    /**
     * shortScaleCount times longScaleCount; short ticks are spaced at the view width divided by
     * this.
     */
    private int totalShortTicks;

    /**
     * Milliseconds represented by one pixel at the settled scale.
     */
    private double progressPerPixel;

    private ScaleStatsListener scaleStatsListener;

    /**
     * Id of the pointer whose x drives the drag.
     */
    private int activePointerId;

    private void drawBackground(Canvas canvas) {}

    public CameraHistorySeekBar2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraHistorySeekBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.hasEvents = false;
        this.eventsAtBottom = true;
        this.pointerWidth = 4.0F;
        this.eventHorizontals = new ArrayList<>();
        this.isAnimating = false;
        this.isMoving = false;
        this.isZooming = false;
        // Five minutes, thirty minutes and four hours per long interval, finest first.
        this.zoomSteps = new int[] { 300000, 1800000, 14400000 };
        this.zoomIndex = 1;
        this.previousZoomIndex = 1;
        // Bound to the constructing thread's Looper; it runs the animation frames.
        this.handler = new Handler();
        this.animationSteps = null;
        // One frame of the zoom animation, stepping the scale towards the new zoom level
        this.runnable = new Runnable() {
            public void run() {
                // Frame value is the old interval plus this step's cumulative offset, e.g. step 0
                // of a 30-to-5-minute zoom gives 1800000 minus about 115384 ms.
                float animatezoom = CameraHistorySeekBar2.this.zoomSteps[CameraHistorySeekBar2.this.previousZoomIndex] + CameraHistorySeekBar2.this.animationSteps[CameraHistorySeekBar2.this.animationStep];
                CameraHistorySeekBar2.this.pixelsPerMs = (float)((double)CameraHistorySeekBar2.this.contentWidth * 1.0D / ((CameraHistorySeekBar2.this.longScaleCount * animatezoom / 1000.0F)));
                // Same centring as setTimeInternal, so progress stays at contentWidth/2; the int
                // division by 1000 truncates to whole seconds.
                int centerOffset = (int) (animatezoom * CameraHistorySeekBar2.this.longScaleCount / 2.0F - (CameraHistorySeekBar2.this.progress - CameraHistorySeekBar2.this.baseTime));
                CameraHistorySeekBar2.this.drawOffset = (centerOffset / 1000) * CameraHistorySeekBar2.this.pixelsPerMs;
                CameraHistorySeekBar2.this.invalidate();
                CameraHistorySeekBar2.this.animationStep++;
                // 25 frames at 20 ms make the animation last about half a second.
                if (CameraHistorySeekBar2.this.animationStep < 25) {
                    CameraHistorySeekBar2.this.handler.postDelayed(this, 20L);
                } else {
                    CameraHistorySeekBar2.this.isAnimating = false;
                    CameraHistorySeekBar2.this.longScaleIntervalMs = CameraHistorySeekBar2.this.zoomSteps[CameraHistorySeekBar2.this.zoomIndex];
                    // setMode rebuilds pixelsPerSecond and progressPerPixel from the new interval
                    // and re-centres on progress, which ends use of the interim drawOffset scale.
                    CameraHistorySeekBar2.this.setMode(CameraHistorySeekBar2.this.mode);
                    CameraHistorySeekBar2.this.resetDragState();
                }
            }
        };
        this.lastRawX = 0.0F;
        this.dragArmed = true;
        initView();
    }

    private void applyZoom() {
        // Has no effect during an animation or when there are no events, so the ruler zooms only
        // while events are set.
        if (!this.isAnimating && this.hasEvents) {
            AppLogger.errorWithTag("factor", "" + this.zoomFactor);
            this.previousZoomIndex = this.zoomIndex;
            // Fingers closing (factor below 1) move to a longer interval, opening to a shorter
            // one, each clamped to the ends of zoomSteps.
            if (this.zoomFactor < 1.0D) {
                this.zoomIndex++;
                if (this.zoomIndex > this.zoomSteps.length - 1)
                    this.zoomIndex = this.zoomSteps.length - 1;
            } else if (this.zoomFactor > 1.0D) {
                this.zoomIndex--;
                if (this.zoomIndex < 0)
                    this.zoomIndex = 0;
            }
            // When already at the end step the index is unchanged and nothing animates.
            if (this.previousZoomIndex != this.zoomIndex)
                startAnimation();
        }
    }

    private void drawEventBar(Canvas canvas, com.syvolin.base.bean.SeekBarEvent event) {
        long eventStart = event.getStartTime();
        long eventEnd = event.getEndTime();
        // Uses the animation's interim scale and offset instead of the settled ones.
        int left = (int)((eventStart - this.baseTime) * 1.0F / 1000.0F * this.pixelsPerMs + this.drawOffset);
        int right = (int)((eventEnd - this.baseTime) * 1.0F / 1000.0F * this.pixelsPerMs + this.drawOffset);
        // Bars lying wholly off either side are skipped.
        if (left < 0 && right < 0)
            return;
        if (left > getWidth() && right > getWidth())
            return;
        // With eventsAtBottom the bar stops above the label band.
        int bottom = this.eventsAtBottom ? (getHeight() - getFontHeight()) : getHeight();
        Rect bounds = new Rect(left, 0, right, bottom);
        this.eventDrawable.setBounds(bounds);
        this.eventDrawable.draw(canvas);
    }

    private void drawPointer(Canvas canvas) {
        this.pointerPaint.setColor(this.pointerColor);
        this.pointerPaint.setStrokeWidth(this.pointerWidth);
        // Centred on the view width, not on contentWidth.
        float x = (getWidth() / 2 - this.pointerWidth / 2.0F);
        canvas.drawLine(x, 0.0F, x, getBaseLine(), this.pointerPaint);
    }

    private void collectEventBounds(Canvas canvas, com.syvolin.base.bean.SeekBarEvent event) {
        long eventStart = event.getStartTime();
        long eventEnd = event.getEndTime();
        int left = (int)((eventStart - this.baseTime) * 1.0F / 1000.0F * this.pixelsPerSecond + this.scrollOffset);
        int right = (int)((eventEnd - this.baseTime) * 1.0F / 1000.0F * this.pixelsPerSecond + this.scrollOffset);
        if (left < 0 && right < 0)
            return;
        if (left > getWidth() && right > getWidth())
            return;
        int bottom = this.eventsAtBottom ? (getHeight() - getFontHeight()) : getHeight();
        Rect bounds = new Rect(left, 0, right, bottom);
        // Only this settled pass records the spans.
        this.eventHorizontals.add(new Pair<>(Integer.valueOf(left), Integer.valueOf(right)));
        this.eventDrawable.setBounds(bounds);
        this.eventDrawable.draw(canvas);
    }

    private void drawEvents(Canvas canvas) {
        if (this.events == null)
            return;
        this.eventHorizontals.clear();
        for (com.syvolin.base.bean.SeekBarEvent item : this.events) {
            // During an animation, bars follow the interim scale so that they move with the zoom.
            if (this.isAnimating) {
                drawEventBar(canvas, item);
                continue;
            }
            collectEventBounds(canvas, item);
        }
    }

    private void drawLongScale(Canvas canvas) {
        // Ticks are centred vertically in the area above the label band.
        float top = (getHeight() - getFontHeight() - this.longScaleHeight) / 2.0F;
        // Spacing is the view width over longScaleCount; it matches pixelsPerSecond when the view
        // width equals contentWidth.
        float strokeInterval = (float) getWidth() / this.longScaleCount;
        float offsetX = this.scrollOffset;
        // The index range starts one screen of ticks before the one at baseOffset, e.g. baseOffset
        // 240 and spacing 180 give -1 - 4 = -5 and a loop over -5..7, so ticks still exist while
        // scrollOffset drifts from baseOffset during a drag.
        int offset = (int)(-this.baseOffset / strokeInterval) - this.longScaleCount;
        for (int index = offset; index <= offset + this.longScaleCount * 3; index++) {
            float x = index * strokeInterval + offsetX + (this.longScaleWidth / 2);
            float bottom = top + this.longScaleHeight;
            // Ticks off the left are skipped; since x grows with index, the first tick past the
            // right edge ends the loop.
            if (x < 0.0F)
                continue;
            if (x > getWidth())
                break;
            this.longScalePaint.setStrokeWidth(this.longScaleWidth);
            this.longScalePaint.setColor(this.longScaleColor);
            canvas.drawLine(x, top, x, bottom, this.longScalePaint);
        }
    }

    private void drawShortScale(Canvas canvas) {
        float top = (getHeight() - getFontHeight() - this.shortScaleHeight) / 2.0F;
        float strokeInterval = (float) getWidth() / this.totalShortTicks;
        float offsetX = this.scrollOffset;
        int offset = (int)(-this.baseOffset / strokeInterval) - this.totalShortTicks;
        for (int index = offset; index <= offset + this.totalShortTicks * 3; index++) {
            // Every shortScaleCount-th index coincides with a long tick and is left out; Java's %
            // also gives 0 for negative multiples.
            if (index % this.shortScaleCount == 0)
                continue;
            float x = index * strokeInterval + offsetX + (this.shortScaleWidth / 2);
            float bottom = top + this.shortScaleHeight;
            if (x < 0.0F)
                continue;
            if (x > getWidth())
                break;
            this.shortScalePaint.setStrokeWidth(this.shortScaleWidth);
            this.shortScalePaint.setColor(this.shortScaleColor);
            canvas.drawLine(x, top, x, bottom, this.shortScalePaint);
        }
    }

    private void drawTimeLabels(Canvas canvas) {
        float strokeInterval = (float) getWidth() / this.longScaleCount;
        float offsetX = this.scrollOffset;
        int offset = (int)(-this.baseOffset / strokeInterval) - this.longScaleCount;
        for (int index = offset; index <= offset + this.longScaleCount * 3; index++) {
            float xx = index * strokeInterval + offsetX;
            float x = xx + (this.longScaleWidth / 2);
            if (x < 0.0F)
                continue;
            if (x > getWidth())
                break;
            Calendar timeCalendar = new GregorianCalendar();
            // Index i shows baseTime plus i intervals, e.g. index 2 with 30-minute intervals from
            // 10:00 reads 11:00.
            timeCalendar.setTimeInMillis(this.baseTime + index * this.longScaleIntervalMs);
            // HOUR_OF_DAY and MINUTE, zero-padded to hh:mm.
            int hour = timeCalendar.get(11);
            int minute = timeCalendar.get(12);
            String timeStr = (hour < 10) ? ("0" + hour) : ("" + hour);
            timeStr = timeStr + ":";
            timeStr = (minute < 10) ? (timeStr + "0" + minute) : (timeStr + minute);
            timeTextPaint.setTextSize(this.timeFontSize);
            timeTextPaint.setColor(this.timeFontColor);
            // The text starts 10 px right of the tick, with its baseline 10 px above the bottom
            // edge.
            canvas.drawText(DateUtils2.INSTANCE.formatTime(timeStr), xx + 10.0F, (getBaseLine() - 10), this.timeTextPaint);
        }
    }

    // Splits totalTime into n cumulative steps whose increments shrink by r each step
    private long[] computeSteps(float r, int n, long totalTime) {
        // With r 1 and n 25 the weights are 25, 24 … 1, summing to 325.
        float sumN = 0.0F;
        for (int i = 0; i < n; i++)
            sumN += (n - (i * r));
        // For -1500000 ms each weight unit is about -4615 ms, so step 0 is about -115384 ms and
        // later steps add less each time.
        double baseTimePerN = totalTime / sumN;
        long[] times = new long[n];
        for (int j = 0; j < n - 1; j++) {
            if (j < n - 1)
                times[j] = (long)((n - (j * r)) * baseTimePerN);
            if (j > 0)
                times[j] = times[j] + times[j - 1];
        }
        // The last entry is set exactly so that rounding cannot leave the final frame off target.
        times[n - 1] = totalTime;
        return times;
    }

    private void startAnimation() {
        this.isAnimating = true;
        this.animationStep = 0;
        // Spreads the interval change over 25 shrinking increments.
        this.animationSteps = computeSteps(1.0F, 25, (this.zoomSteps[this.zoomIndex] - this.zoomSteps[this.previousZoomIndex]));
        float animatezoom = this.zoomSteps[this.previousZoomIndex] + this.animationSteps[this.animationStep];
        this.pixelsPerMs = (float)((double)this.contentWidth * 1.0D / ((this.longScaleCount * animatezoom / 1000.0F)));
        int centerOffset = (int) (animatezoom * this.longScaleCount / 2.0F - (this.progress - this.baseTime));
        this.drawOffset = (centerOffset / 1000) * this.pixelsPerMs;
        invalidate();
        // Frame 0 is drawn here; the runnable draws step 0 again before advancing.
        this.handler.postDelayed(this.runnable, 20L);
    }

    private void initView() {
        // Tick sizes are given in dp and converted to px.
        this.shortScaleHeight = dpToPx(getContext(), 5.0F);
        this.longScaleHeight = dpToPx(getContext(), 11.0F);
        this.shortScaleWidth = dpToPx(getContext(), 1.0F);
        this.longScaleWidth = dpToPx(getContext(), 1.0F);
        Drawable dr = getResources().getDrawable(R.drawable.cloud_seek_bg);
        Drawable mLeftBorder = getResources().getDrawable(R.drawable.cloud_seek_bg);
        this.eventDrawable = getResources().getDrawable(R.drawable.ic_cloud_event);
        // Computes contentWidth and the scales before any draw.
        setMode(0);
        this.scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    private int getBaseLine() {
        return getHeight();
    }

    private int getFontHeight() {
        Paint paint = new Paint();
        paint.setTextSize(this.timeFontSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Height of the label band: descent minus top, rounded up, plus 2 px.
        return (int)(Math.ceil((fm.descent - fm.top)) + 2.0D);
    }

    private final void handlePointerUp(MotionEvent ev) {
        int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == this.activePointerId) {
            // If the active pointer lifts, the other of the first two pointers takes over and
            // lastTouchX is re-based to it.
            int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
            this.lastTouchX = ev.getX(newPointerIndex);
            this.activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private void requestParentNoIntercept() {
        // Stops scrolling parents from taking over the drag.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void onDragStart() {
        this.isDragging = true;
        if (this.progressListener != null)
            this.progressListener.onDraggingChanged(true);
    }

    private void onDragEnd() {
        this.isDragging = false;
        if (this.progressListener != null)
            this.progressListener.onDraggingChanged(false);
    }

    private void applyDrag(float dx) {
        // The current offset becomes the new base, and progress moves back by dx times ms per
        // pixel, so a rightward drag goes earlier: 30 px at 10000 ms/px moves it back 300000 ms;
        // baseTime is not recomputed.
        this.baseOffset = this.scrollOffset;
        this.progress = (long)(this.progress - dx * this.progressPerPixel);
    }

    // Holding the finger still for 800 ms while dragging zooms in once
    private void handleMove(float curX) {
        // The first call starts the hold timer at curX.
        if (this.touchStartTime == 0L) {
            this.touchStartTime = System.currentTimeMillis();
            this.lastRawX = curX;
        } else {
            // A move of more than 10 px since the last sample restarts timing on the next call.
            if (Math.abs(this.lastRawX - curX) > 10.0F) {
                this.touchStartTime = 0L;
            } else if (System.currentTimeMillis() - this.touchStartTime >= 800L) {
                if (this.dragArmed) {
                    // Commits the drag so far before zooming, then re-bases lastTouchX at curX so
                    // that later deltas start there.
                    applyDrag(curX - this.lastTouchX);
                    zoomIn();
                    this.lastTouchX = curX;
                    this.dragArmed = false;
                    this.isMoving = true;
                    if (this.scaleStatsListener != null)
                        this.scaleStatsListener.onScaleAction(3);
                }
            }
            this.lastRawX = curX;
        }
    }

    private void resetDragState() {
        this.lastRawX = 0.0F;
        this.touchStartTime = 0L;
        this.dragArmed = true;
    }

    private void zoomIn() {
        // A factor above 1 makes applyZoom step to the next finer interval.
        this.zoomFactor = 2.0D;
        applyZoom();
    }

    public void setTimeInternal(long time, boolean callback) {
        Calendar now = new GregorianCalendar();
        now.setTimeInMillis(time);
        // Clears MINUTE, SECOND and MILLISECOND, rounding the time down to the hour.
        now.set(12, 0);
        now.set(13, 0);
        now.set(14, 0);
        this.progress = time;
        this.anchorTime = time;
        this.baseTime = now.getTimeInMillis();
        // Puts progress at contentWidth/2: with 4 intervals of 30 minutes over 720 px (0.1 px/s)
        // and time 10:20, (3600000 - 1200000)/1000 = 2400 s places baseTime at x 240 and progress
        // at 240 + 120 = 360.
        this.scrollOffset = (int)(this.longScaleIntervalMs * this.longScaleCount / 2L - (this.progress - this.baseTime)) / 1000 * this.pixelsPerSecond;
        // Resets the drag base, so any uncommitted drag offset is dropped.
        this.baseOffset = this.scrollOffset;
        if (callback && this.progressListener != null)
            this.progressListener.onProgressChanged(time, false);
        invalidate();
    }

    public long xToTime(float x) {
        // Distance from half the screen's short side less 20 dp.
        float distanceX = x - (ScreenUtils.getScreenShortSide(getContext()) / 2 - ScreenUtils.dpToPxInt(20.0F, getContext()));
        // Counts whole seconds only: at 0.1 px/s, 25 px gives 250 s, i.e. 250000 ms after
        // anchorTime.
        return this.anchorTime + (long)(distanceX / this.pixelsPerSecond) * 1000L;
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Truncates, so 1 dp at density 2.625 gives 2 px.
        return (int)(dp * density);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        AntsLog.d("CameraHistorySeekBar", "--------------------- onDraw = animationStarted ： " + this.isAnimating);
        drawBackground(canvas);
        drawEvents(canvas);
        // While animating, only events and the pointer are drawn; ticks and labels use the settled
        // scale.
        if (!this.isAnimating) {
            drawShortScale(canvas);
            drawLongScale(canvas);
            drawTimeLabels(canvas);
        }
        drawPointer(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar still consumes touches and notifies the listener.
        if (!isEnabled()) {
            if (this.progressListener != null)
                this.progressListener.onTouchDisabled();
            return true;
        }
        // The scale detector sees every event first, so onScaleBegin can set isZooming before the
        // drag cases run.
        this.scaleDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (this.isZooming)
                    return true;
                resetDragState();
                // The last pointer becomes active, and its x becomes the drag origin.
                this.activePointerId = event.getPointerId(event.getPointerCount() - 1);
                this.lastTouchX = event.getX(event.findPointerIndex(this.activePointerId));
                // Drags cannot settle past the current wall clock.
                this.maxProgress = (new Date()).getTime();
                onDragStart();
                requestParentNoIntercept();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A newly added finger takes over the drag from its own x.
                int pointerIndex = event.getPointerCount() - 1;
                this.lastTouchX = event.getX(pointerIndex);
                this.activePointerId = event.getPointerId(pointerIndex);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are dropped while a pinch or an animation runs or when no drag has
                // started.
                if (this.isZooming)
                    return true;
                if (!this.isDragging)
                    return true;
                if (this.isAnimating)
                    return true;
                try {
                    // If the pointer lookup fails the call throws, and the catch below drops the
                    // event.
                    float touchX = event.getX(event.findPointerIndex(this.activePointerId));
                    // Total offset since lastTouchX, because it is added to baseOffset rather than
                    // to the current offset.
                    float deltaX = touchX - this.lastTouchX;
                    // Moves under 1 px are ignored, which also skips the hold check.
                    if (Math.abs(deltaX) < 1.0F)
                        return true;
                    this.scrollOffset = this.baseOffset + deltaX;
                    invalidate();
                    onDragStart();
                    requestParentNoIntercept();
                    if (this.progressListener != null) {
                        // A rightward drag previews earlier times; times after maxProgress are not
                        // reported, although the ruler still moves.
                        long previewTime = this.progress - (long)(deltaX * this.progressPerPixel);
                        if (previewTime <= this.maxProgress) {
                            this.anchorTime = previewTime;
                            this.progressListener.onProgressChanged(previewTime, true);
                        }
                    }
                    // Runs after the preview so that a long hold can commit the drag and zoom.
                    handleMove(touchX);
                } catch (Exception exception) {}
                break;
            case MotionEvent.ACTION_UP:
                AppLogger.errorWithTag("CameraHistorySeekBar", "onTouchEvent UP, mIsViewDraging:" + this.isDragging + ", mZooming:" + this.isZooming + ", isMoving:" + this.isMoving);
                if (this.isDragging) {
                    // Commits unless a pinch is running; a long-hold zoom still commits.
                    if (!this.isZooming || this.isMoving) {
                        float deltaX = event.getX(event.findPointerIndex(this.activePointerId)) - this.lastTouchX;
                        long releaseTime = this.progress - (long)(deltaX * this.progressPerPixel);
                        // Releasing past the wall clock snaps to maxProgress through setProgress,
                        // which does nothing during an animation.
                        if (releaseTime > this.maxProgress) {
                            setProgress(this.maxProgress);
                        } else {
                            applyDrag(deltaX);
                        }
                        if (this.progressListener != null)
                            this.progressListener.onProgressSettled(getProgress());
                    }
                    onDragEnd();
                }
                // Both flags are cleared on every release.
                this.isMoving = false;
                invalidate();
                this.isZooming = false;
                break;
        }
        return true;
    }

    public void setTimeFontColor(int timeFontColor) {
        this.timeFontColor = timeFontColor;
    }

    public void setEventScaleBottomIndentation(boolean isIndentation) {
        this.eventsAtBottom = isIndentation;
    }

    public void setEvents(List<com.syvolin.base.bean.SeekBarEvent> cloudEvents) {
        if (cloudEvents != null && cloudEvents.size() > 0) {
            // The list is copied, so later changes to the caller's list are not drawn.
            this.events = new ArrayList<>(cloudEvents);
            this.hasEvents = true;
        } else {
            // Null or empty clears the events, which also disables zooming in applyZoom.
            this.events = null;
            this.hasEvents = false;
        }
        invalidate();
    }

    public void setShortScaleHeight(float shortScaleHeight) {
        this.shortScaleHeight = shortScaleHeight;
    }

    public void setLongScaleColor(int longScaleColor) {
        this.longScaleColor = longScaleColor;
    }

    public void setShortScaleColor(int shortScaleColor) {
        this.shortScaleColor = shortScaleColor;
    }

    public void setPointerWidth(float pointerWidth) {
        this.pointerWidth = pointerWidth;
    }

    public void setPointerColor(int pointerColor) {
        this.pointerColor = pointerColor;
    }

    public void setScaleStatsListener(ScaleStatsListener scaleStatsListener) {
        this.scaleStatsListener = scaleStatsListener;
    }

    public void setLongScaleCount(int longScaleCount) {
        this.longScaleCount = longScaleCount;
        // Needs contentWidth and longScaleIntervalMs already set, e.g. 4 intervals of 30 minutes
        // over 720 px give 10000 ms per px and 0.1 px per second.
        this.totalShortTicks = this.shortScaleCount * longScaleCount;
        this.progressPerPixel = (1.0D * this.longScaleIntervalMs * longScaleCount) / this.contentWidth;
        this.pixelsPerSecond = (float)((double)this.contentWidth * 1.0D / ((this.longScaleIntervalMs * longScaleCount / 1000L)));
        // Re-centres at the new scale.
        setTimeInternal(this.progress, false);
    }

    public void setLongScaleHeight(int longScaleHeight) {
        this.longScaleHeight = longScaleHeight;
    }

    public void setShortScaleCount(int shortScaleCount) {
        // totalShortTicks picks this up only at the next setLongScaleCount.
        this.shortScaleCount = shortScaleCount;
    }

    public void setMode(int mode) {
        this.mode = mode;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Width is limited to a 16:9 frame: for 2400x1080, 9/16 of 2400 is 1350 > 1080, so width
        // becomes 1080*16/9 = 1920.
        int height = width * 9 / 16;
        width = (height > metrics.heightPixels) ? (metrics.heightPixels * 16 / 9) : width;
        if (mode == 0) {
            // Mode 0 uses half that width less twice height_30dp; both modes reset longScaleCount.
            this.contentWidth = width / 2 - getResources().getDimensionPixelSize(R.dimen.height_30dp) * 2;
            setLongScaleCount(4);
        } else if (mode == 1) {
            this.contentWidth = width - getResources().getDimensionPixelSize(R.dimen.height_30dp) * 2;
            setLongScaleCount(7);
        }
    }

    public void setOnProgressChangeListener(OnProgressChangeListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setProgress(long time) {
        // Ignored during a zoom animation; otherwise re-centres and notifies with fromTouch false.
        if (!this.isAnimating)
            setTimeInternal(time, true);
    }

    public long getProgress() {
        return this.progress;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {}

        public boolean onScale(ScaleGestureDetector detector) {
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            // Only which side of 1 the factor falls on matters to applyZoom.
            CameraHistorySeekBar2.this.zoomFactor = (double)detector.getScaleFactor();
            CameraHistorySeekBar2.this.zoomFactor = Math.max(0.1F, Math.min(CameraHistorySeekBar2.this.zoomFactor, 10.0D));
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Blocks ACTION_DOWN and ACTION_MOVE handling until the pinch ends.
            CameraHistorySeekBar2.this.isZooming = true;
            AppLogger.errorWithTag("CameraHistorySeekBar", "onScaleBegin...");
            return super.onScaleBegin(detector);
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            AppLogger.errorWithTag("CameraHistorySeekBar", "onScaleEnd...");
            CameraHistorySeekBar2.this.applyZoom();
            if (CameraHistorySeekBar2.this.scaleStatsListener != null)
                if (CameraHistorySeekBar2.this.zoomFactor < 1.0D) {
                    CameraHistorySeekBar2.this.scaleStatsListener.onScaleAction(1);
                } else {
                    CameraHistorySeekBar2.this.scaleStatsListener.onScaleAction(2);
                }
            CameraHistorySeekBar2.this.isZooming = false;
        }
    }

    public static interface ScaleStatsListener {
        /**
         * Receives 1 or 2 after a pinch and 3 after a long-hold zoom.
         */
        void onScaleAction(int action);
    }

    public static interface OnProgressChangeListener {
        /**
         * Called with true on finger down and on each accepted move, and false on release after a
         * drag.
         */
        void onDraggingChanged(boolean dragging);

        /** A touch on the disabled bar; the SD-card and player screens take no action on it. */
        default void onTouchDisabled() {}

        /**
         * Receives the committed progress after a drag release.
         */
        void onProgressSettled(long progress);

        /**
         * fromTouch is true for drag previews and false when the time is set through setProgress.
         */
        void onProgressChanged(long progress, boolean fromTouch);
    }
}
