/*
 * Draws a scrollable time axis for camera history and turns drags and pinches into a chosen
 * playback time. A timestamp maps to x as translateX plus its seconds after baseTime (progressTime
 * truncated to the hour) times pixelsPerMs, which puts progressTime under the centered pointer.
 * Drags move translateX live and report candidate times to the ProgressChangeListener, capped at
 * the clock time of touch-down, then commit on release. A pinch, or an 800 ms hold while dragging,
 * steps zoomIndex through three intervals, animates 25 frames on a Handler and then rebuilds the
 * scale through setMode. While that runs, isAnimating blocks progress changes and switches drawing
 * to the animated scale.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.log.AntsLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CameraHistorySeekBarOrigin extends View {

    /**
     * Value of the chsb_a_style attribute that makes init() pick the blue background and event
     * drawables.
     */
    private static int STYLE_BLUE = 1;

    private final Paint paint;

    /** 分隔时间段 */
    private long intervalMs = 30 * 60 * 1000;//30mins
    /**
     * Zoom steps in ms, finest first. zoomIndex picks one, and intervalMs takes its value when a
     * zoom animation ends. The largest, 14,400,000, still fits an int.
     */
    private int[] zoomIntervals = {5 * 60 * 1000,30 * 60 * 1000,4 * 60 * 60 * 1000};//5,30,240mins

    /**
     * Starts at 1 to match the initial 30-minute intervalMs, and applyZoomFactor keeps it within
     * 0..2. prevZoomIndex keeps the step being animated from.
     */
    private int zoomIndex = 1;
    private int prevZoomIndex = 1;

    /**
     * Holds the last pinch scale factor, clamped to 0.1..10, or 2 for a long-press zoom. Below 1
     * zooms out, above 1 zooms in, and exactly 1 changes nothing.
     */
    private double zoomFactor;               //放大倍数
    //放大缩小动画
    private Handler handler = new Handler();
    /**
     * animOffsets holds the cumulative change in interval length for each animation frame, and
     * animStep indexes it from 0 to 24.
     */
    private Runnable animRunnable;
    private int animStep;
    private long[] animOffsets = null;

    /**
     * True during a zoom animation. It blocks further zooms, setProgress and drag moves, and makes
     * onDraw skip ticks and labels.
     */
    private boolean isAnimating = false;
    /**
     * Set when a long press triggered a zoom mid-drag, so that ACTION_UP still commits the
     * position even if isZooming is true.
     */
    private boolean isMoving = false;
    /**
     * Set by the scale detector between onScaleBegin and onScaleEnd, and cleared on ACTION_UP.
     * While it is set, DOWN and MOVE events return at once.
     */
    public boolean isZooming = false;

    /** 包含的时间段 */
    private int timeSegments;

    /** 缩放动画中每秒对应的像素数 */
    private float pixelsPerSecond;

    /** 进度条实际宽度 */
    private int pixelWidth;

    private float textSize = 30;

    /** 进度条时间 */
    private long progressTime;

    /**
     * Timeline milliseconds per screen pixel, used to turn a drag distance into a time shift.
     */
    private double msPerPixel;

    /** 每秒的像素数 */
    private float pixelsPerMs;

    /** 进度条基时间 */
    private long baseTime;

    /** 进度条偏移值 */
    private float translateX;
    
    /**
     * x of baseTime during a zoom animation, used instead of translateX by drawEventInAnim.
     */
    private float offsetX;

    /**
     * translateX as of the last commit. A drag sets translateX to this value plus the finger's
     * travel, and shiftProgress makes the current translateX the new base.
     */
    private float baseOffsetX;

    /** 可滑动到的最大时间 */
    private long maxProgress;

    /**
     * backgroundDrawable is drawn in mode 1's absence (any mode but 1), hBackgroundDrawable in
     * mode 1.
     */
    private Drawable backgroundDrawable;
    private Drawable hBackgroundDrawable;

    private Drawable eventDrawable;

    private Drawable pointerDrawable;

    //draw in portrait and landscape
    private int mode;

    /**
     * Private copy of the caller's list, or null when none was given.
     */
    private List<Event> events;

    /**
     * False when there are no events, which also disables zooming in applyZoomFactor.
     */
    private boolean hasEvents;

    private int textColor;

    /**
     * x of the active pointer when the current drag segment began. Move deltas are measured from
     * it, and it is rebased whenever a drag offset is committed.
     */
    private float lastTouchX;

    /**
     * 1 dp in pixels, used as the width of each tick rectangle.
     */
    private int tickWidth;
    private int pointerWidth;
    private int activePointerId;
    private boolean isDragging;

    /** 倍数 */
    private int segmentMultiplier = 4;
    /** 基数 */
    private int baseSegmentCount = 5;

    /** 当前主题 */
    private int style;

    /** 上下间距 */
    private int topInset;
    private int bottomInset;

    private ProgressChangeListener progressListener;

    //.. for long press
    private long longPressStartTime = 0;
    /**
     * lastPressX is the x from the previous checkLongPress call. canStartZoom allows one
     * long-press zoom per touch until resetTouchState runs.
     */
    private float lastPressX = 0;
    private boolean canStartZoom = true;

    private ScaleStatsListener scaleStatsListener;

    private ScaleGestureDetector scaleDetector;

    public CameraHistorySeekBarOrigin(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Truncates rather than rounds: 1 dip at density 2.75 gives 2 px.
     */
    public static int dipToPx(Context context, float dip) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        float scale = displaymetrics.density;
        return (int) (dip * scale);
    }

    /**
     * Moves zoomIndex one step per call, however far zoomFactor is from 1. From index 1, a factor
     * of 2 gives 0 (5 minutes) and 0.5 gives 2 (4 hours). The index is clamped at both ends, and
     * the animation starts only if it really changed, so zooming in again at index 0 does nothing.
     */
    private void applyZoomFactor(){
        if(isAnimating)return;
        
        if(!hasEvents)return;

        AntsLog.d("factor", "" + zoomFactor);
        prevZoomIndex = zoomIndex;

        if(zoomFactor < 1){
            zoomIndex++;
            if(zoomIndex > zoomIntervals.length - 1){
                zoomIndex = zoomIntervals.length - 1;
            }
        }else if(zoomFactor > 1){
            zoomIndex--;
            if(zoomIndex < 0){
                zoomIndex = 0;
            }
        }

        if(prevZoomIndex != zoomIndex){
            startZoomAnimation();
        }
    }

    /**
     * style must be read before init(), which picks drawables from it.
     */
    public CameraHistorySeekBarOrigin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraHistorySeekBar);
        style = a.getInt(R.styleable.CameraHistorySeekBar_chsb_a_style, 0);
        topInset = a.getDimensionPixelSize(R.styleable.CameraHistorySeekBar_chsb_b_topInset, ScreenUtils.dpToPx(15));
        bottomInset = a.getDimensionPixelSize(R.styleable.CameraHistorySeekBar_chsb_c_bottomInset, ScreenUtils.dpToPx(23));
        a.recycle();
        init();
    }

    /**
     * Loads the drawables and then calls setMode(0), which sets the portrait scale and aligns the
     * current progress to it.
     */
    private void init() {
        tickWidth = dipToPx(getContext(), 1);
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        int mTouchSlop = vc.getScaledTouchSlop();
        pointerDrawable = getResources().getDrawable(R.drawable.camera_pointer);
        pointerWidth = pointerDrawable.getMinimumWidth();
        backgroundDrawable = getResources().getDrawable(style == STYLE_BLUE ? R.drawable.time_axis_bg_blue : R.drawable.time_axis_bg);
        hBackgroundDrawable = getResources().getDrawable(R.drawable.h_time_axis_bg);
        eventDrawable = getResources().getDrawable(style == STYLE_BLUE ? R.drawable.camera_time_axis_blue : R.drawable.camera_time_axis_new);
        textColor = 0x80FFFFFF;
        Color.argb(127, 209, 52, 81);
        setMode(0);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * When the tracked finger lifts, the drag so far is committed with shiftProgress and tracking
     * moves to the other of the first two pointers. Later move deltas then start from that
     * finger's current x instead of jumping. If a different pointer lifts, nothing changes.
     */
    private final void handlePointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction()
                & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            shiftProgress(translateX - baseOffsetX);
            lastTouchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * 设置event
     *
     * @param events
     */
    public void setEvents(List<Event> events) {
        // Null and empty lists both clear the events. Otherwise a copy is kept, so later edits to
        // the caller's list are not seen here.
        if (events != null && events.size() > 0) {
            this.events = new ArrayList<>(events);
            hasEvents = true;
        } else {
            this.events = null;
            hasEvents = false;
        }
        invalidate();
    }

    /**
     * 设置模式，并重绘
     *
     * @param mode
     */
    public void setMode(int mode) {
        // Mode 0 spans the screen's shorter side with 4 intervals, and mode 1 spans the longer
        // side with 7. Other values store the mode but keep the previous scale.
        this.mode = mode;
        if(mode == 0){
            configureSegments(mode, 4);
        }else if(mode == 1){
            configureSegments(mode, 7);
        }
    }
    
    private void configureSegments(int mode, int multiplier){
        this.segmentMultiplier = multiplier;

        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final int pixelHorizontal = wm.getDefaultDisplay().getWidth();
        final int pixelVertical = wm.getDefaultDisplay().getHeight();
        int width = pixelHorizontal;
        int height = pixelVertical;
        // Swap the values so width is always the shorter screen side, whatever the current
        // orientation.
        if(width > height){
            width = pixelVertical;
            height = pixelHorizontal;
        }
        if(mode == 0){
            this.pixelWidth = width;
        }else if(mode == 1){
            this.pixelWidth = height;
        }

        /** 距离比例尺长度 */
        this.timeSegments = baseSegmentCount * multiplier;
		
        // Example for mode 0 on a 1080 px short side at 30 minutes: timeSegments is 5×4 = 20, and
        // msPerPixel = 1,800,000×4/1080 ≈ 6,667 ms per pixel.
        this.msPerPixel = (double) intervalMs * 1.0 * multiplier / pixelWidth;
        // This gets pixels per second, because the divisor is converted to seconds: 1080 /
        // (7,200,000/1000) = 0.15 px/s, so one 30-minute interval is 270 px wide.
        pixelsPerMs = (float) (pixelWidth * 1.0 / (intervalMs * multiplier / 1000));

        // Recomputes baseTime and translateX under the new scale so that progressTime stays under
        // the pointer.
        updateProgress(progressTime, false);
    }

    /**
     * 更新进度, 会重新计算baseTime和translateX
     *
     * @param progress
     */
    public void updateProgress(long progress, boolean fromUser) {
        // Truncation to the hour uses the default time zone.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(progress);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        progressTime = progress;
        baseTime = calendar.getTimeInMillis();
        // Places baseTime so that progressTime sits half of pixelWidth in. At 10:20 with a
        // 30-minute interval and 4 segments, (3,600,000 − 1,200,000) ms gives 2400 s × 0.15 = 360
        // px, and 10:20 then falls at 360 + 1200 × 0.15 = 540, the middle of 1080. The int cast
        // and the integer /1000 drop the sub-second part.
        float time = (int) (intervalMs * segmentMultiplier / 2L - (progressTime - baseTime)) / 1000 * pixelsPerMs;
        baseOffsetX = translateX = time;

        // setProgress passes true here, yet the listener is still told fromUser false, unlike drag
        // updates, which pass true.
        if (fromUser&&progressListener != null) {
            progressListener.onProgressChanged(progress, false);
        }
        invalidate();
    }

    public long getProgress() {
        return progressTime;
    }

    /**
     * Bottom edge of the view. Labels are drawn 10 px above it, and the pointer reaches down to
     * it.
     */
    private int getBaseLine(){
        return getHeight();
    }

    private int getFontHeight(){
        Paint p = new Paint();
        p.setTextSize(textSize);
        Paint.FontMetrics fm = p.getFontMetrics();
        return (int) (Math.ceil(fm.descent - fm.top) + 2);
    }

    public void setScaleStatsListener(ScaleStatsListener listener){
        this.scaleStatsListener = listener;
    }

    /**
     * Draws a tick and an hour:minute label at every interval step from the base time.
     */
    private void drawTimeLabels(Canvas canvas) {
        final float offsetX = translateX;
        // Width of one interval: 1080/4 = 270 px, which matches 1800 s × 0.15 px/s when the view
        // is as wide as pixelWidth.
        final float xIncrement = (float) getWidth() / segmentMultiplier; // in theory, not in fact

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        getFontHeight();
        paint.setAntiAlias(true);
        // Starts one screen's worth of intervals left of the committed offset and covers three
        // screens, so ticks still fill the view while a drag moves translateX away from
        // baseOffsetX.
        int start = (int) (-baseOffsetX / xIncrement) - segmentMultiplier;
        final float top = topInset;
        final float bottom = getHeight() - topInset;
        for (int i = start; i <= start + 3 * segmentMultiplier; i++) {
            final float left = xIncrement * i + offsetX;
            final float right = left + tickWidth;
            if(left < 0) continue;
            if(right > getWidth()) break;
            //draw scale
            paint.setColor(0x19FFFFFF);
            canvas.drawRect(new RectF(left, top, right, bottom), paint);
            Calendar instance = new GregorianCalendar();
            // Tick i is i intervals after baseTime, and i is negative for ticks before it.
            instance.setTimeInMillis(baseTime + i * intervalMs);
            int hour = instance.get(Calendar.HOUR_OF_DAY);
            int minute = instance.get(Calendar.MINUTE);
            //時
            String text = "";
            // Zero-pads hour and minute into HH:mm (9:05 becomes 09:05) before handing the text to
            // DateTimeUtil.formatTimeOfDay.
            if(hour < 10){
                text = "" + 0 + hour;
            }else{
                text = "" + hour;
            }
            text += ":";
            if(minute < 10){
                text += "" + 0 + minute;
            }else{
                text += minute;
            }
            measureTextWidth(text);
            paint.setColor(textColor);
            canvas.drawText(DateTimeUtil.formatTimeOfDay(text), left + 10, getBaseLine() - 10, paint);
        }
    }

    private void drawBackground(Canvas canvas){
        if(mode == 1){
            hBackgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
            hBackgroundDrawable.draw(canvas);
        }else{
            backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
            backgroundDrawable.draw(canvas);
        }
    }

    /**
     * Centered on the view's middle, where updateProgress places progressTime.
     */
    private void drawPointer(Canvas canvas){
        int left = getWidth() / 2 - pointerWidth / 2;
        int top = 0;
        int right = getWidth() / 2 + pointerWidth / 2;
        int bottom = getBaseLine();
        Rect bounds = new Rect(left, top, right, bottom);
        pointerDrawable.setBounds(bounds);
        pointerDrawable.draw(canvas);
    }

    /**
     * Maps start and end to x the same way as ticks and skips events lying entirely off one side.
     * It records each drawn span in eventRects, and spans crossing an edge get bounds beyond the
     * view.
     */
    private void drawEventRect(Canvas canvas, Event event){
        //定义矩形区域
        long startTime = event.startTime;
        long endTime = event.endTime;
        int left = (int) ((startTime - baseTime) * 1.0f/1000 * pixelsPerMs + translateX);
        int top = 0;
        int right = (int) ((endTime - baseTime) * 1.0f/1000 * pixelsPerMs + translateX);
        if(left < 0 && right < 0) return;
        if(left > getWidth() && right > getWidth()) return;
        int bottom = getHeight();
        Rect bounds = new Rect(left, top, right, bottom);
        eventRects.add(new Pair<>(left, right));
        eventDrawable.setBounds(bounds);
        eventDrawable.draw(canvas);
    }

    /**
     * Same mapping as drawEventRect, but with the per-frame pixelsPerSecond and offsetX from the
     * zoom animation. Nothing is recorded in eventRects.
     */
    private void drawEventInAnim(Canvas canvas, Event event){
        //定义矩形区域
        long startTime = event.startTime;
        long endTime = event.endTime;
        int left = (int) ((startTime - baseTime) * 1.0f/1000 * pixelsPerSecond + offsetX);
        int top = 0;
        int right = (int) ((endTime - baseTime) * 1.0f/1000 * pixelsPerSecond + offsetX);
        if(left < 0 && right < 0) return;
        if(left > getWidth() && right > getWidth()) return;
        int bottom = getHeight();
        Rect bounds = new Rect(left, top, right, bottom);
        eventDrawable.setBounds(bounds);
        eventDrawable.draw(canvas);
    }

    /**
     * x ranges of the events drawn in the last non-animated pass. The list is cleared at the start
     * of each drawEvents call.
     */
    private List<Pair<Integer, Integer>> eventRects = new ArrayList<>();

    private void drawEvents(Canvas canvas){
        if (events == null) return;
        eventRects.clear();
        for(Event event : events){
            if(isAnimating){
                drawEventInAnim(canvas, event);
            }else{
                drawEventRect(canvas, event);
            }
        }
    }

    /**
     * Minor ticks, five per interval: at 1080 px and 4 intervals they are 54 px (6 minutes) apart.
     */
    private void drawGridLines(Canvas canvas){
        final float interval = (float) getWidth() / timeSegments;// in theory, not in fact
        final float offsetX = translateX;

        final float top = bottomInset;
        final float bottom = getHeight() - bottomInset;
        final int start = (int) (-baseOffsetX/interval) - timeSegments;
        for(int i = start; i <= start + 3 * timeSegments; i++){
            // Every fifth index lines up with a labelled tick from drawTimeLabels, so it is
            // skipped. Java's % gives 0 for negative multiples as well.
            if(i % 5 == 0)continue;
            final float left = interval * i + offsetX;
            final float right = left + tickWidth;
            if(left < 0) continue;
            if(right > getWidth()) break;
            RectF rect = new RectF(left, top, right, bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x19FFFFFF);
            paint.setAntiAlias(true);
            canvas.drawRect(rect, paint);
        }
    }

    private int measureTextWidth(String text){
        return (int) paint.measureText(text);
    }

    /**
     * The order sets the layering: background, then ticks and labels, then events, then the
     * pointer on top. Ticks and labels are skipped during an animation because translateX and
     * pixelsPerMs still hold the old scale.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if(!isAnimating){
            drawGridLines(canvas);
            drawTimeLabels(canvas);
        }
        drawEvents(canvas);
        drawPointer(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A disabled view still consumes the event and only notifies the listener.
        if (!isEnabled()) {
            if (progressListener != null) {
                progressListener.onTouchDisabled();
            }
            return true;
        }

        // Fed first so that onScaleBegin can set isZooming before the switch checks it.
        scaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if(isZooming) return true;
                resetTouchState();
                // Remember where the motion event started
                activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                final float x = ev.getX(ev.findPointerIndex(activePointerId));
                lastTouchX = x;

                // A drag cannot pick a time later than the clock time at touch-down.
                maxProgress = new Date().getTime();
                notifyDragStart();
                disallowParentIntercept();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if(isZooming) return true;
                if (isDragging) {

                    if (!isAnimating) {
                        try {
                            final int activePointerIndex = ev.findPointerIndex(activePointerId);
                            final float x = ev.getX(activePointerIndex);
                            // Measured from where this drag segment began, not from the previous
                            // event, so translateX is set absolutely.
                            final float deltaX = x - lastTouchX;
                            // Sub-pixel jitter is ignored, and such events also skip
                            // checkLongPress.
                            if (Math.abs(deltaX) < 1) break;
                            translateX = baseOffsetX + deltaX;
                            invalidate();
                            notifyDragStart();
                            disallowParentIntercept();

                            if (progressListener != null) {
                                // Dragging right moves back in time: +100 px at about 6,667 ms/px
                                // reports roughly 11 minutes earlier. progressTime itself stays
                                // unchanged until the drag is committed.
                                long progressTime = this.progressTime - (long) (deltaX * msPerPixel);
                                if (progressTime <= maxProgress){
                                    progressListener.onProgressChanged(progressTime, true);
                                }
                            }

                            // Only reached after at least 1 px of travel from the drag start, so a
                            // hold exactly at the touch-down point never triggers the long-press
                            // zoom.
                            checkLongPress(x);
                        }catch (Exception e){

                        }


                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                AntsLog.d("CameraHistorySeekBarOrigin", "onTouchEvent UP, mIsViewDraging:"
                        + isDragging + ", mZooming:" + isZooming + ", isMoving:" + isMoving);
                if(isDragging){
                    // After a pinch the position is left alone, unless a long-press zoom happened
                    // during this touch.
                    if(!isZooming || isMoving){
                        // Calculate the distance moved
                        final int pointerIndex = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(pointerIndex);
                        final float deltaX = x - lastTouchX;
                        long endTime = this.progressTime - (long) (deltaX * msPerPixel);
                        // Past the limit, the view snaps to maxProgress through setProgress, which
                        // realigns baseTime. Otherwise the drag is committed without moving
                        // baseTime.
                        if (endTime >maxProgress) {
                            setProgress(maxProgress);
                        } else {
                            shiftProgress(deltaX);
                        }
                        if (progressListener != null) {
                            progressListener.onProgressStopped(getProgress());
                        }
                    }
                    notifyDragEnd();
                }
                // These flags are cleared on every UP, including touches that were not drags.
                isMoving = false;
                invalidate();
                isZooming = false;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: { //ACTION_POINTER_DOWN
                // A second finger came down: commit the first finger's travel, then track the new
                // pointer from its current x so the offset does not jump.
                shiftProgress(translateX - baseOffsetX);
                final int index = ev.getPointerCount() - 1;
                final float x = ev.getX(index);
                lastTouchX = x;
                activePointerId = ev.getPointerId(index);
                invalidate();
                break;

            }
            case MotionEvent.ACTION_POINTER_UP: {
                handlePointerUp(ev);
                invalidate();
                break;
            }
        }
        return true;
    }

    /**
     * Called on DOWN and on every effective MOVE, so the listener can get onDragStateChanged(true)
     * many times in one drag.
     */
    private void notifyDragStart() {
        isDragging = true;
        if (progressListener != null)
            progressListener.onDragStateChanged(true);
    }

    private void notifyDragEnd() {
        isDragging = false;
        if (progressListener != null)
            progressListener.onDragStateChanged(false);
    }

    /**
     * Keeps a scrolling parent from taking over the horizontal drag.
     */
    private void disallowParentIntercept() {
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Commits a drag of shift pixels. The current translateX becomes the new base, and
     * progressTime moves by shift × msPerPixel in the opposite direction. baseTime is not
     * recomputed, so the drawn ticks stay where they are.
     */
    private void shiftProgress(float shift){
        baseOffsetX = translateX;
        progressTime = (long) (progressTime - shift * msPerPixel);
    }

    /**
     * Runs on each DOWN and after each zoom animation, which re-arms the long-press zoom.
     */
    private void resetTouchState(){
        lastPressX = 0;
        longPressStartTime = 0;
        canStartZoom = true;
    }

    /**
     * Times a hold during a drag. Each call compares x with the previous call's x, so a jump of
     * more than 10 px restarts the timer, while slower drift keeps it running. After 800 ms it
     * commits the drag, zooms in one step, rebases lastTouchX and reports 3 to the
     * ScaleStatsListener. canStartZoom then stops a repeat until the next touch-down or the end of
     * the animation.
     */
    private void checkLongPress(final float x){
        if(longPressStartTime == 0){
            longPressStartTime = System.currentTimeMillis();
            lastPressX = x;
        }else{
            float disX = Math.abs(lastPressX - x);
            if(disX > 10){
                longPressStartTime = 0;
                lastPressX = x;
                return;
            }
            long interval = System.currentTimeMillis() - longPressStartTime;
            if(interval < 800 || !canStartZoom){
                lastPressX = x;
                return;
            }
            shiftProgress(x - lastTouchX);
            zoomIn();
            lastTouchX = x;
            canStartZoom = false;
            if (scaleStatsListener != null) {
                scaleStatsListener.onScaleStats(3);
            }
            // Lets ACTION_UP commit the position even if a pinch has set isZooming.
            isMoving = true;
            lastPressX = x;
        }
    }

    /**
     * A factor of 2 always means one step toward a finer interval.
     */
    private void zoomIn(){
        zoomFactor = 2;
        applyZoomFactor();
    }

    /**
     * Sweeps the interval length from the old step to the new one over 25 frames posted 20 ms
     * apart. Each frame sets pixelsPerSecond and offsetX so that progressTime stays mid-view, and
     * only events are drawn meanwhile. The first frame is drawn at once with step 0.
     */
    private void startZoomAnimation(){
        isAnimating = true;
        animStep = 0;

        int animStepCount = 25;
        // Example, 30 min to 5 min: the total change is 300,000 − 1,800,000 = −1,500,000 ms,
        // spread over 25 frames.
        animOffsets = computeAnimOffsets(1, animStepCount, zoomIntervals[zoomIndex] - zoomIntervals[prevZoomIndex]);

        final float duration = zoomIntervals[prevZoomIndex] + animOffsets[animStep];
        // At 30 minutes and 4 segments on 1080 px this gives 1080 / 7200 s = 0.15 px/s, the same
        // as configureSegments.
        pixelsPerSecond = (float) (pixelWidth * 1.0 / (segmentMultiplier * duration / 1000));

        float offset = (int) (duration * segmentMultiplier / 2F- (progressTime - baseTime)) / 1000 * pixelsPerSecond;
        offsetX = offset;

        invalidate();
        animRunnable = new Runnable() {
            @Override
            public void run() {
                final float duration = zoomIntervals[prevZoomIndex] + animOffsets[animStep];
                pixelsPerSecond = (float) (pixelWidth * 1.0 / (segmentMultiplier * duration / 1000));

                float offset = (int) (duration * segmentMultiplier / 2F- (progressTime - baseTime)) / 1000 * pixelsPerSecond;
                offsetX = offset;

                invalidate();
                animStep++;
                if(animStep < 25){
                    handler.postDelayed(this, 20);
                }else{
                    // After the last frame the new interval is adopted, and setMode rebuilds
                    // msPerPixel, pixelsPerMs, baseTime and translateX with it.
                    isAnimating = false;
                    intervalMs = zoomIntervals[zoomIndex];
                    setMode(mode);
                    resetTouchState();
                }
            }
        };

        handler.postDelayed(animRunnable, 20);
    }

    /**
     * Splits offset into cumulative steps with linearly shrinking weights, so the change is fast
     * at first and then slows. With distance 1 and 25 steps the weights are 25, 24 … 1, summing to
     * 325, and step i adds weight × offset/325. The last entry is set to offset exactly, so
     * rounding never leaves the final interval off target.
     */
    private long[] computeAnimOffsets(float distance, int interval, long offset){
        long[] offsets = null;
        float totalWeight = 0;
        for (int i = 0; i < interval; i++) {
            float weight = interval - i*distance;
            totalWeight += weight;
        }
        double lambda = offset/totalWeight;

        offsets = new long[interval];
        for (int i = 0; i < interval - 1; i++) {
            float weight = interval - i*distance;
            if (i < interval - 1) {
                long lds = (long) (weight * lambda);
                offsets[i] = lds;
                if (i > 0) {
                    offsets[i] += offsets[i - 1];
                }
            }
        }
        offsets[interval-1] = offset;

        return offsets;
    }

    /**
     * onProgressChanged fires during drags with fromUser true and from setProgress with false.
     * onProgressStopped fires after a drag is committed, and onTouchDisabled fires for every touch
     * event while the view is disabled.
     */
    public interface ProgressChangeListener {
        void onProgressChanged(long progress, boolean fromUser);

        void onProgressStopped(long startPosition);

        void onDragStateChanged(boolean isDragging);
        
        void onTouchDisabled();
    }

    /**
     * Receives 1 after a pinch that shrank, 2 after any other pinch, and 3 after a long-press
     * zoom.
     */
    public interface ScaleStatsListener{
        void onScaleStats(int stats);
    }

    public void setOnProgressChangeListener(ProgressChangeListener listener) {
        this.progressListener = listener;
    }

    /**
     * Ignored while a zoom animation runs.
     */
    public void setProgress(long progress) {
        if(!isAnimating){
            updateProgress(progress, true);
        }
    }

    /**
     * Empties the view's own copy and disables zooming until setEvents is given a non-empty list.
     */
    public void clearEvents(){
        if(events != null){
            events.clear();
        }
        hasEvents = false;
        invalidate();
    }

    /**
     * Times are epoch milliseconds, compared with baseTime on the same clock.
     */
    public static class Event implements Serializable{
        public long startTime;
        public long endTime;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to its previous event, not cumulative. Only the
            // last value, clamped to 0.1..10, reaches applyZoomFactor.
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            zoomFactor = detector.getScaleFactor();//扩缩比例
            zoomFactor = Math.max(0.1f, Math.min(zoomFactor, 10.0f));
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isZooming = true;
            AntsLog.d("CameraHistorySeekBarOrigin", "onScaleBegin...");
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            AntsLog.d("CameraHistorySeekBarOrigin", "onScaleEnd...");
            // One pinch moves at most one zoom step.
            applyZoomFactor();
            if(scaleStatsListener != null) {
                if(zoomFactor < 1){
                    scaleStatsListener.onScaleStats(1);
                }
                else{
                    scaleStatsListener.onScaleStats(2);
                }
            }
            isZooming = false;
        }
    }
}
