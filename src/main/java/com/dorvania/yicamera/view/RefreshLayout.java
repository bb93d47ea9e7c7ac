/*
 * Pull-to-refresh container: a header view holding a spinner drawable and a last-update label sits
 * at the top, and the first other child is the content that slides down under a downward drag.
 * onInterceptTouchEvent decides when a downward drag begins at the top of the content.
 * onTouchEvent then moves the content and stretches the header by half the finger travel. On
 * release the inner drawable either starts a refresh, calling the listener, or animates the
 * content back. The outer and inner classes share the refreshing flag, the header and content
 * views and refreshHeight, and Handler message loops on the constructing thread's looper drive the
 * animation steps.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.util.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RefreshLayout extends ViewGroup {

    /**
     * Header height in pixels: the header's resting size, the content offset while refreshing, and
     * the point past which further pull stretches the header and feeds the drawable.
     */
    private  static int refreshHeight = ScreenUtils.dpToPx(60);

    private OnRefreshListener onRefreshListener;

    private View headView;
    private ImageView refreshImage;
    private TextView lastUpdateText;

    private View contentView;

    /**
     * Id of the pointer whose Y drives the drag; -1 after UP or CANCEL means no gesture is being
     * tracked.
     */
    private int activePointerId;
    /**
     * Y from which the pull is measured, 8 px below downY, so the content starts moving from zero
     * instead of jumping by the slop.
     */
    private float dragStartY;
    private float downY;

    /**
     * Set by onInterceptTouchEvent once the finger has moved more than 8 px down; onTouchEvent
     * ignores MOVE events until it is set.
     */
    private boolean dragging;

    private boolean touchLocked;
    /**
     * True from the start of a refresh until the collapse animation brings the content back to top
     * 0; while set, interception is skipped and onPullReleased does nothing.
     */
    private boolean refreshing;

    private RefreshDrawable drawable;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        // Inflated without a parent and added here in the constructor, so it comes before any
        // children declared in layout XML.
        headView = LayoutInflater.from(getContext()).inflate(R.layout.view_refresh_head, null);
        headView.setVisibility(View.GONE);

        refreshImage = headView.findViewById(R.id.ivRefresh);
        lastUpdateText =  headView.findViewById(R.id.tvRefreshTime);
        drawable = new RefreshDrawable();
        refreshImage.setImageDrawable(drawable);

        addView(headView);
    }

    /**
     * Caches the first child that is not the header as the content view; it stays null while there
     * is no such child, and measure and layout then skip their work.
     */
    private void ensureContentView() {
        if (contentView == null) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (!child.equals(headView)) {
                    contentView = child;
                    break;
                }
            }
        }
    }

    /**
     * Returns -1 when the pointer is no longer in the event; callers treat -1 as a reason to drop
     * the event.
     */
    private float getPointerY(MotionEvent ev, int pointerId) {
        final int index = MotionEventCompat.findPointerIndex(ev, pointerId);
        if (index < 0) return -1;
        return MotionEventCompat.getY(ev, index);
    }

    /**
     * When the tracked finger lifts, tracking moves to another pointer: if index 0 lifted it picks
     * index 1, otherwise it picks index 0.
     */
    private void onPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }

    /**
     * True when the content can still scroll toward its top, in which case a downward drag belongs
     * to the content and not to the refresh gesture.
     */
    public boolean canChildScrollUp() {
        return ViewCompat.canScrollVertically(contentView, -1);
    }

    public void updateLastUpdateTime() {
        // 12-hour clock with an AM/PM marker when RegionFlags.isUsa is set, 24-hour otherwise; for
        // example 15:07:09 shows as 03:07:09PM or 15:07:09, and is then substituted into the
        // camera_lastUpdate format string.
        SimpleDateFormat formatType = RegionFlags.isUsa ? new SimpleDateFormat("hh:mm:ssa") :  new SimpleDateFormat("HH:mm:ss");
        String text = formatType.format(new Date());
        lastUpdateText.setText(String.format(getContext().getString(R.string.camera_lastUpdate),text));
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Resolved here because a touch can arrive before a measure pass has cached the content.
        ensureContentView();

        final int action = MotionEventCompat.getActionMasked(ev);
        // A new gesture clears the lock so it can be considered again.
        if (touchLocked && action == MotionEvent.ACTION_DOWN) {
            touchLocked = false;
        }
        // Events are never stolen while the content can scroll up or a refresh runs, so the
        // content keeps its normal scrolling.
        if (!isEnabled() || touchLocked || canChildScrollUp() || refreshing) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                dragging = false;
                final float initialDownY = getPointerY(ev, activePointerId);
                if (initialDownY == -1) {
                    return false;
                }
                downY = initialDownY;
                break;

            // Dragging starts only after more than 8 px of downward travel from downY, and
            // dragStartY is placed at the slop edge. Example: downY 100 and y 109 give yDiff 9, so
            // dragging becomes true and dragStartY is 108.
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == -1) {
                    return false;
                }
                final float y = getPointerY(ev, activePointerId);
                if (y == -1) {
                    return false;
                }
                final float yDiff = y - downY;
                if (yDiff > 8 && !dragging) {
                    dragStartY = downY + 8;
                    dragging = true;
                } else {
                    dragging = false;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(ev);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                activePointerId = -1;
                break;
        }

        // Returning true takes the rest of the gesture away from the content and routes it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        if (getChildCount() == 0) {
            return;
        }
        if (contentView == null) {
            ensureContentView();
        }
        if (contentView == null) {
            return;
        }

        final View child = contentView;
        final int childLeft = getPaddingLeft();
        // Keeps the content's current top when it has been pulled down, so a layout pass during a
        // drag or refresh does not snap it back to the padding.
        final int contentTop = Math.max(getPaddingTop(), child.getTop());
        final int childWidth = width - getPaddingLeft() - getPaddingRight();
        final int childHeight = height - getPaddingTop() - getPaddingBottom();
        // The header spans the full width at its resting height; the content, added after it,
        // draws over it until pulled down.
        headView.layout(0, 0, width, refreshHeight);
        // The content keeps its full padded height, so when its top sits at h its bottom extends h
        // past the padded bottom edge.
        child.layout(childLeft, contentTop, childWidth + childLeft, childHeight + contentTop);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (contentView == null) {
            ensureContentView();
        }
        if (contentView == null) {
            return;
        }
        // The content is measured exactly to the padded size of this layout, and the header to the
        // full width by refreshHeight, ignoring padding.
        contentView.measure(
                MeasureSpec.makeMeasureSpec(
                        getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(),
                        MeasureSpec.EXACTLY));

        headView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(refreshHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = MotionEventCompat.getActionMasked(ev);
        if (touchLocked && action == MotionEvent.ACTION_DOWN) {
            touchLocked = false;
        }
        if (!isEnabled() || touchLocked || canChildScrollUp()) {
            return false;
        }


        switch (action) {
            // DOWN only resets state; the true returned at the end keeps this view receiving the
            // gesture when no child consumed it.
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                if (pointerIndex < 0) {
                    return false;
                }
                if (!dragging) {
                    return false;
                }

                final float y =MotionEventCompat.getY(ev, pointerIndex);
                // The pull is half the finger travel past dragStartY, truncated twice: a travel of
                // 101.7 px becomes 101 and then h 50.
                int h = (int) (y - dragStartY);
                h *= .5;

                // Moves beyond 200 dp of pull, or back above the start, are ignored without moving
                // anything, so the content holds its last position.
                if(h > ScreenUtils.dpToPx(200) || h <= 0 || !dragging) return false;

                if(headView.getVisibility() != VISIBLE){
                    headView.setVisibility(VISIBLE);
                }

                // The content top follows h while its bottom stays at the measured height.
                contentView.layout(contentView.getLeft(),h,contentView.getRight(),getMeasuredHeight());
                // Past refreshHeight the extra pull feeds the drawable and stretches the header to
                // h, with the time label pinned to the header's new bottom; for example
                // refreshHeight 180 px and h 230 give a pull offset of 50.
                if(h > refreshHeight){
                    drawable.setPullOffset(h - refreshHeight);

                    headView.layout(0,0,headView.getRight() , h);
                    lastUpdateText.layout(lastUpdateText.getLeft(),headView.getHeight() - lastUpdateText.getHeight(), headView.getRight() , headView.getHeight());
                }else{
                    // Below refreshHeight the drawable is reset to zero and the header keeps its
                    // resting size.
                    drawable.setPullOffset(0);
                    headView.layout(0,0,headView.getRight() , refreshHeight);
                }


                return true;
            }
            // A new finger takes over tracking, so the pull follows the most recent pointer.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(ev);
                break;

            case MotionEvent.ACTION_UP:
            // Release hands the decision to the drawable: a full arc starts the refresh, and
            // anything less animates the content back.
            case MotionEvent.ACTION_CANCEL: {
                if (activePointerId == -1) {
                    return false;
                }
                MotionEventCompat.getY(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
                dragging = false;
                drawable.onPullReleased();
                activePointerId = -1;
                return false;
            }
        }

        return true;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Starts or ends a refresh from code. Turning it on does not call the listener: it shows the
     * header, puts the content at refreshHeight, sets a 30 dp pull offset, above the 17 dp
     * threshold so draw takes the arc branch, and starts the spin loop. Turning it off starts the
     * collapse, and refreshing stays true until the content reaches top 0.
     */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) return;
        if (refreshing) {
            this.refreshing = true;
            headView.setVisibility(VISIBLE);
            contentView.layout(contentView.getLeft(),refreshHeight,contentView.getRight(),getMeasuredHeight());
            drawable.setPullOffset(ScreenUtils.dpToPx(30));
            drawable.spinHandler.sendEmptyMessage(2);
        }else {
            drawable.finishRefresh();
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }


    /**
     * Spinner drawn inside refreshImage: a dot that grows with the pull, then a clockwise arc from
     * the top that closes into a circle, then during a refresh a fading, widening oval followed by
     * a growing and pulsing ring. It also owns the Handler loops that animate the spinner and the
     * layout's content and header.
     */
    private class RefreshDrawable extends Drawable{

        private Paint arcPaint ;

        /**
         * Last sweep computed by draw while pulling; onPullReleased compares it with 360 to decide
         * whether to refresh.
         */
        private int sweepAngle = 0;
        /**
         * Pull beyond refreshHeight in pixels, clamped at 0 by setPullOffset.
         */
        private int pullOffset;

        private final int centerRadius =  ScreenUtils.dpToPx(4);

        private int arcWidth = ScreenUtils.dpToPx(26);
        private int arcHeight =  ScreenUtils.dpToPx(30);
        private float strokeWidth = ScreenUtils.dpToPx(1);
        /**
         * Radius of the growing ring in the refresh animation; it grows in 3 px steps and is reset
         * to centerRadius when the collapse finishes.
         */
        private int circleRadius = centerRadius;


        /**
         * Pull offset at which the dot reaches full size and the arc begins.
         */
        private final int   startThreshold = ScreenUtils.dpToPx(17);

        /**
         * Message 1 repeats every 50 ms while the arc paint still has alpha, and each redraw fades
         * it further in draw; at alpha 0 it switches to message 2, which redraws every 100 ms
         * until refreshing is cleared.
         */
        private Handler spinHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(msg.what == 1){
                    // 开始刷新后，淡出圆弧
                    if(arcPaint.getAlpha() != 0){
                        invalidateSelf();
                        sendEmptyMessageDelayed(1, 50);
                    }else{
                        spinHandler.sendEmptyMessage(2);
                    }
                } else if (msg.what == 2) {
                    if(!refreshing) return;
                    invalidateSelf();
                    spinHandler.sendEmptyMessageDelayed(2,100);
                }

            }
        };


        /**
         * Moves the content up 20 px every 20 ms until its top reaches the target: message 1
         * collapses to 0 and ends the refresh, and message 2 settles at refreshHeight. The header
         * shrinks along with it but never below refreshHeight, and nothing moves if the content
         * already sits above the target.
         */
        private Handler resetHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Handler handler = this;
                int desY = msg.what == 1 ? 0 : refreshHeight;

                if(contentView.getTop() >= desY){
                    int contentTop = contentView.getTop() - 20;
                    if(contentTop < desY){
                        contentTop = desY;
                    }
                    int headBottom = headView.getBottom() - 20;
                    if(headBottom < refreshHeight){
                        headBottom = refreshHeight;
                    }

                    contentView.layout(contentView.getLeft(),contentTop,contentView.getRight(),getMeasuredHeight());
                    headView.layout(headView.getLeft(),0,headView.getRight(),headBottom);
                    lastUpdateText.layout(lastUpdateText.getLeft(),headView.getHeight() - lastUpdateText.getHeight(), headView.getRight() , headView.getHeight());
                    // During a collapse the pull offset also drops by 20 per step, so the arc
                    // shrinks with the content; setPullOffset clamps it at 0.
                    if (msg.what == 1 && headBottom >= refreshHeight){
                        setPullOffset(pullOffset - 20);
                    }

                    if(contentTop == desY) {
                        // Restores the paint alpha and the arc and ring sizes changed by the
                        // refresh animation, so the next pull draws from the start.
                        if (msg.what == 1) {
                            refreshing = false;
                            headView.setVisibility(GONE);
                            arcPaint.setAlpha(255);
                            arcWidth = ScreenUtils.dpToPx(26);
                            arcHeight = ScreenUtils.dpToPx(30);
                            circleRadius = centerRadius;
                        }
                        return;
                    }else{
                        handler.sendEmptyMessageDelayed(msg.what,20);
                    }
                }
            }
        };

        public RefreshDrawable() {
            arcPaint = new Paint();
            arcPaint.setColor(0xff019d92);
            arcPaint.setAntiAlias(true);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(ScreenUtils.dpToPx(2));
        }

        private void finishRefresh(){
            resetHandler.sendEmptyMessage(1);
        }

        /**
         * Settles the content at refreshHeight and starts the arc fade, which then hands over to
         * the spin loop.
         */
        private void startRefreshing(){
            resetHandler.sendEmptyMessage(2);

            spinHandler.sendEmptyMessage(1);

        }

        @Override
        public void draw(Canvas canvas) {

            // Up to the threshold only a dot is drawn, its radius scaled linearly with integer
            // division: with a threshold of 34 px and centerRadius 8 px, a pullOffset of 17 gives
            // 17 * 8 / 34 = 4 px.
            if(pullOffset <= startThreshold){
                canvas.drawCircle(refreshImage.getWidth() / 2, refreshImage.getHeight() / 2 , pullOffset * centerRadius / startThreshold , arcPaint);
            }else {


                // Past the threshold a full-size centre dot is drawn with a fresh paint, so the
                // fade applied to arcPaint does not affect it.
                int alpha = arcPaint.getAlpha();
                Paint paint = new Paint();
                paint.setColor(0xff019d92);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(ScreenUtils.dpToPx(2));
                canvas.drawCircle(refreshImage.getWidth() / 2, refreshImage.getHeight() / 2,centerRadius,paint);

                int left = refreshImage.getWidth() / 2 - arcWidth / 2;
                int top = (refreshImage.getHeight() / 2 - arcHeight / 2) + ScreenUtils.dpToPx(2);
                RectF rect = new RectF(left, top, left + arcWidth, top + arcHeight);

                if(refreshing) {

                    // Once alpha reaches 0 the fade is over: the ring grows 3 px per frame until
                    // it passes 7 dp, and after that the centre dot is redrawn with a stroke that
                    // switches between 1 and 3 dp on each frame.
                    if(alpha == 0){



                        paint.setStrokeWidth(ScreenUtils.dpToPx(1));
                        canvas.drawCircle(refreshImage.getWidth() / 2, refreshImage.getHeight() / 2, circleRadius, paint);
                        if(circleRadius <= ScreenUtils.dpToPx(7)){
                            circleRadius+= 3;
                        } else {

                            if(strokeWidth == ScreenUtils.dpToPx(1)){
                                strokeWidth = ScreenUtils.dpToPx(3);
                            }else{
                                strokeWidth = ScreenUtils.dpToPx(1);
                            }
                            paint.setStrokeWidth(strokeWidth);
                            canvas.drawCircle(refreshImage.getWidth() / 2, refreshImage.getHeight() / 2, centerRadius, paint);

                        }

                    } else {
                        // Each refreshing frame drops alpha by 51, so 255 reaches 0 in five
                        // frames, while the oval widens by 2, 4, 6, 8 and 10 px (i from 1 to 5),
                        // 30 px in total.
                        alpha -= 51;
                        if (alpha < 0) alpha = 0;
                        arcPaint.setAlpha(alpha);
                        int i = (255 - alpha) / 51;
                        arcWidth += i * 2;
                        arcHeight += i * 2;

                        left = refreshImage.getWidth() / 2 - arcWidth / 2;
                        top = refreshImage.getHeight() / 2 - arcHeight / 2;
                        rect = new RectF(left, top, left + arcWidth, top + arcHeight);

                        canvas.drawOval(rect, arcPaint);
                    }
                } else {

                    // While pulling, the sweep is 360 times the pull past the threshold divided by
                    // arcHeight; with arcHeight 60 px, 30 px of extra pull gives 180 degrees, and
                    // 60 px or more gives a full circle.
                    canvas.drawArc(rect, -90,computeArcAngle(pullOffset-startThreshold),false, arcPaint);

                }
            }
        }

        /**
         * The result is stored in sweepAngle as a truncated int and is not capped, so releasing
         * after pulling past a full circle still counts as full.
         */
        private float computeArcAngle(int h) {
            sweepAngle = 360 * h/ arcHeight;
            return sweepAngle ;
        }

        @Override
        public void setAlpha(int alpha) {

        }



        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }

        public void onPullReleased(){
            // A refresh starts only if the last drawn arc was a full circle; otherwise the layout
            // collapses back. A release while a refresh runs is ignored.
            if(refreshing) return;
            if(sweepAngle >= 360){
                sweepAngle = 0;
                // Set before the listener runs, so a call to setRefreshing(true) from inside the
                // listener returns early.
                refreshing = true;
                if (onRefreshListener != null){
                    onRefreshListener.onRefresh();
                }

                startRefreshing();
            }else{
                resetHandler.sendEmptyMessage(1);
            }

        }

        /**
         * Redraws only when the clamped value changes.
         */
        public void setPullOffset(int offset) {

            if(offset < 0) offset = 0;
            if(pullOffset == offset) return;
            this.pullOffset = offset;

            invalidateSelf();
        }
    }


}
