/*
 * Draws a trimming bar: a track inset by half a handle width on each side, dark masks outside the
 * chosen section, handle bitmaps at both section edges, orange lines along the section's top and
 * bottom, and a white vertical position line. Positions are held as x pixels and mapped linearly
 * to and from times in 0..maxDuration by positionToTime and timeToPosition, which rely on
 * trackRect set in onSizeChanged. Touches drag a handle or, when enabled, the position line, and
 * report each change through the listener.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;

public class VideoClipView extends View {
    private RectF trackRect;
    private Paint sectionPaint;
    private Paint borderPaint;
    private Paint maskPaint;
    private Bitmap leftHandleBitmap;
    private Bitmap rightHandleBitmap;
    private float sectionStart;  // 进度条起点
    private float sectionEnd;    // 进度条终点
    /**
     * Pixel x of the position line; drags keep it inside the section, while setCurrentPosition may
     * place it anywhere on the track.
     */
    private float progressX;

    private Paint dividerPaint;       //边框画笔
    private float viewWidth;        //View的总宽度
    private float viewHeight;       //View的总高度
    private float minSectionWidth;  //进度条最小长度
    private float lastTouchX;       //上一次触摸的X坐标
    /**
     * -1 when no handle is grabbed, 0 for the left (start) handle, 1 for the right (end) handle,
     * as returned by hitTestHandle.
     */
    private int activeHandle;       //当前激活的滑动块
    private float handleWidth;      //滑动块宽度
    private int maxDuration;        //进度条总时长
    private int touchSlop;          //触摸的有效范围
    private boolean isDraggingProgress;
    private boolean supportDragProgress;
    private OnVideoSectionChangedListener listener;

    public VideoClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackRect = new RectF();
        sectionPaint = new Paint();
        maskPaint = new Paint();
        borderPaint = new Paint();
        dividerPaint = new Paint();
        touchSlop = ScreenUtils.dpToPx(10.0F);
        minSectionWidth = ScreenUtils.dpToPx(80.0F);
        handleWidth = 0;
        activeHandle = -1;
        maxDuration = 20 * 1000;
        // Paints and bitmaps are set up here, and handleWidth takes the bitmap width;
        // minSectionWidth stays 80 dp until setDurationRange replaces it.
        initPaints();
    }

    public VideoClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackRect = new RectF();
        sectionPaint = new Paint();
        maskPaint = new Paint();
        borderPaint = new Paint();
        dividerPaint = new Paint();
        touchSlop = ScreenUtils.dpToPx(10.0F);
        minSectionWidth = ScreenUtils.dpToPx(80.0F);
        handleWidth = 0;
        activeHandle = -1;
        maxDuration = 20 * 1000;
        initPaints();
    }

    /**
     * Before the first layout the track width is zero, so 0 is returned instead of dividing by it.
     * Example: left 20, width 1000, maxDuration 20000 and x 520 give 500 * 20000 / 1000 = 10000. x
     * is not clamped, so points off the track map below 0 or above maxDuration.
     */
    private int positionToTime(float x) {
        if (trackRect.width() == 0) {
            return 0;
        }
        return (int) ((x - trackRect.left) * maxDuration / trackRect.width());
    }

    private void drawFrame(Canvas canvas) {
        RectF rectF = new RectF(0, 0, viewWidth, viewHeight);
        canvas.drawRect(rectF, dividerPaint);
    }

    private void drawProgressLine(Canvas canvas) {
        canvas.drawLine(progressX, 0, progressX, viewHeight, borderPaint);
    }

    /**
     * The masks run from the view's left edge to sectionStart and from sectionEnd to the right
     * edge, covering the half-handle insets as well.
     */
    private void drawMasks(Canvas canvas) {
        canvas.drawRect(new RectF(0, trackRect.top, sectionStart, trackRect.bottom), maskPaint);
        canvas.drawRect(new RectF(sectionEnd, trackRect.top, viewWidth, trackRect.bottom), maskPaint);
    }

    private void drawHandles(Canvas canvas) {
        // Each bitmap is scaled into a rectangle centred on its section edge, handleWidth wide and
        // the full view height.
        RectF leftHandleRect = new RectF(sectionStart - handleWidth / 2, 0, sectionStart + handleWidth / 2, trackRect.bottom);
        canvas.drawBitmap(leftHandleBitmap, null, leftHandleRect, sectionPaint);
        RectF rightHandleRect = new RectF(sectionEnd - handleWidth / 2, 0, sectionEnd + handleWidth / 2, trackRect.bottom);
        canvas.drawBitmap(rightHandleBitmap, null, rightHandleRect, sectionPaint);
    }


    private void drawSectionBorders(Canvas canvas) {
        canvas.drawLine(sectionStart, 0, sectionEnd, 0, sectionPaint);
        canvas.drawLine(sectionStart, viewHeight, sectionEnd, viewHeight, sectionPaint);
    }

    /**
     * The grab zone reaches handleWidth plus touchSlop to each side of an edge. The left handle is
     * checked first, so where both zones overlap the start handle wins. With handleWidth 40,
     * touchSlop 30 and sectionStart 100, x strictly between 30 and 170 grabs it.
     */
    private int hitTestHandle(float x) {
        if (x < sectionStart + handleWidth + touchSlop && x > sectionStart - handleWidth - touchSlop) {
            return 0;
        } else if (x < sectionEnd + handleWidth + touchSlop && x > sectionEnd - handleWidth - touchSlop) {
            return 1;
        }
        return -1;
    }

    private void initPaints() {
        sectionPaint.setAntiAlias(true);
        sectionPaint.setColor(getResources().getColor(R.color.color_FF9D00));
        sectionPaint.setStyle(Paint.Style.FILL);
        sectionPaint.setStrokeWidth(ScreenUtils.dpToPx(2.0F));

        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.white));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(ScreenUtils.dpToPx(2.0F));

        maskPaint.setAntiAlias(true);
        maskPaint.setColor(getResources().getColor(R.color.black40));
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setStrokeWidth(ScreenUtils.dpToPx(5.0F));

        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(getResources().getColor(R.color.white70));
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(ScreenUtils.dpToPx(2.0F));

        rightHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slider_right);
        leftHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slider_left);
        // The right bitmap's width is used for both handles and for the track inset in
        // onSizeChanged.
        handleWidth = rightHandleBitmap.getWidth();
    }

    private float timeToPosition(int time) {
        // Times are clamped to 0..maxDuration first. With left 20, width 1000 and maxDuration
        // 20000, time 5000 maps to 20 + 1000 * 5000 / 20000 = 270.
        if (time < 0) {
            time = 0;
        } else if (time > maxDuration) {
            time = maxDuration;
        }
        return trackRect.left + (trackRect.width() * time / maxDuration);
    }

    public int getCurrentPosition() {
        return positionToTime(progressX);
    }

    public int getEndTime() {
        return positionToTime(sectionEnd);
    }

    public int getStartTime() {
        return positionToTime(sectionStart);
    }

    public int getVideoSegmentDuration() {
        return positionToTime(sectionEnd) - positionToTime(sectionStart);
    }

    public void setDurationRange(int maxDuration, int minDuration) {
        this.maxDuration = maxDuration;
        // The minimum is converted to pixels with the current track width: width 1000, maxDuration
        // 20000 and minDuration 3000 give 150 pixels. Before layout the width is zero and the
        // result is 0, and onSizeChanged does not recompute it.
        this.minSectionWidth = minDuration * trackRect.width() / maxDuration;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMasks(canvas);
        if (!isDraggingProgress) {
            drawProgressLine(canvas);
        } else {
            drawFrame(canvas);
        }
        drawHandles(canvas);
        drawSectionBorders(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        trackRect.left = handleWidth / 2;
        trackRect.top = 0;
        trackRect.right = viewWidth - handleWidth / 2;
        trackRect.bottom = viewHeight;

        // Every size change resets the section to the whole track and the position to its start,
        // replacing values set earlier through the setters.
        sectionStart = trackRect.left;
        sectionEnd = trackRect.right;
        progressX = sectionStart;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float currentX = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                activeHandle = hitTestHandle(lastTouchX);
                if (activeHandle != -1 || supportDragProgress) {
                    if (listener != null) {
                        listener.onSectionDragStart(this);
                    }
                    return true;
                }
                // Returning false when no handle is hit and position dragging is off leaves the
                // rest of the gesture to other views.
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDraggingProgress = false;
                // Handle drags do not move progressX, so the line is pulled back into the section
                // when the finger lifts.
                if (progressX < sectionStart) {
                    progressX = sectionStart;
                } else if (progressX > sectionEnd) {
                    progressX = sectionEnd;
                }
                if (listener != null) {
                    listener.onSectionDragEnd(this);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = currentX - lastTouchX;
                lastTouchX = currentX;
                if (activeHandle == -1) {
                    isDraggingProgress = false;
                    if (supportDragProgress) {
                        // The line moves by the finger's delta, not to the finger's x, and stays
                        // inside the section.
                        progressX += dx;
                        if (progressX < sectionStart) {
                            progressX = sectionStart;
                        }
                        if (progressX > sectionEnd) {
                            progressX = sectionEnd;
                        }
                        if (listener != null) {
                            listener.onProgressChanged(this, positionToTime(progressX));
                        }
                    }
                } else {
                    isDraggingProgress = true;
                    if (activeHandle == 0) {
                        sectionStart += dx;
                        // The start handle is pushed back to keep at least minSectionWidth: with
                        // sectionEnd 600 and a 150-pixel minimum, moving the start to 500 resets
                        // it to 450.
                        if (sectionStart + minSectionWidth >= sectionEnd) {
                            sectionStart = sectionEnd - minSectionWidth;
                        }
                    } else {
                        sectionEnd += dx;
                        if (sectionStart + minSectionWidth >= sectionEnd) {
                            sectionEnd = sectionStart + minSectionWidth;
                        }
                    }
                    if (sectionStart <= trackRect.left) {
                        sectionStart = trackRect.left;
                    }
                    if (sectionEnd >= trackRect.right) {
                        sectionEnd = trackRect.right;
                    }
                    if (listener != null) {
                        listener.onSectionChanged(this, positionToTime(sectionStart), positionToTime(sectionEnd), activeHandle);
                    }
                }
                invalidate();
                return true;

        }
        return true;
    }

    public void setCurrentPosition(int position) {
        progressX = timeToPosition(position);
        invalidate();
    }

    public void setEndTime(int time) {
        // Only the clamp in timeToPosition applies here; the ordering and minimum width enforced
        // during drags are not checked.
        sectionEnd = timeToPosition(time);
        invalidate();
    }

    public void setOnVideoSectionChangedListener(OnVideoSectionChangedListener listener) {
        this.listener = listener;
    }

    public void setStartTime(int time) {
        sectionStart = timeToPosition(time);
        invalidate();
    }

    public void setSupportDragProgress(boolean supportDragProgress) {
        this.supportDragProgress = supportDragProgress;
    }

    /**
     * Times passed to the callbacks use the same units as maxDuration; handle is 0 for the start
     * and 1 for the end.
     */
    public interface OnVideoSectionChangedListener {
        void onSectionChanged(VideoClipView view, int startTime, int endTime, int handle);

        void onSectionDragStart(VideoClipView view);

        void onSectionDragEnd(VideoClipView view);

        void onProgressChanged(VideoClipView view, int position);
    }
}
