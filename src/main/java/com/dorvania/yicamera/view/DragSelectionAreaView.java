/*
 * Draws a time-range selector on a strip 55dp high: a left and a right handle at leftX and rightX,
 * a mask outside them, top and bottom borders between them, and start and end time labels below.
 * ACTION_DOWN sorts the touch into a zone kept in touchZone, and later ACTION_MOVE events move
 * leftX or rightX only for the two handle zones, clamping them and passing the raw x to
 * OnDragSelectListener. The labels show leftTime and rightTime as set by the caller, and the only
 * invalidate() calls are in those two setters.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.util.TimeUtils;

public class DragSelectionAreaView extends View {
    private Drawable selectBackground;
    private int borderWidth;
    private Paint textPaint;
    private Paint linePaint;
    private int minSelectWidth;
    private int handleWidth;
    private int viewHeight;
    /**
     * Inner edge of the left handle, in pixels; that handle spans leftX - handleWidth to leftX,
     * while the right handle spans rightX to rightX + handleWidth.
     */
    private int leftX;
    private int rightX;
    private long leftTime;
    private long rightTime;
    /**
     * Zone from the last ACTION_DOWN: 1 near the top edge and 2 near the bottom edge between the
     * handles, 3 the left handle, 4 the right handle, 5 inside the selection, -1 anywhere else.
     * Only 3 and 4 move an edge.
     */
    private int touchZone;
    private Drawable leftHandle;
    private Drawable rightHandle;
    private OnDragSelectListener dragListener;

    public DragSelectionAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaintsAndSizes();
    }

    private void drawMask(Canvas canvas) {
        // The masks stop half a handle outside the inner edges; with handleWidth 45 and leftX 100
        // the left mask ends at 100 - 22 = 78. The right mask runs to the screen width, not the
        // view width.
        Rect leftRect = new Rect(0, 0, leftX - handleWidth / 2, viewHeight);
        Rect rightRect = new Rect(rightX + handleWidth / 2, 0, ScreenUtils.screenWidth, viewHeight);
        canvas.drawRect(leftRect, linePaint);
        canvas.drawRect(rightRect, linePaint);
    }

    private void drawBorders(Canvas canvas) {
        // Widened by 2 px on each side so the border strips meet the handles.
        selectBackground.setBounds(leftX - 2, 0, rightX + 2, borderWidth);
        selectBackground.draw(canvas);

        selectBackground.setBounds(leftX - 2, viewHeight - borderWidth, rightX + 2, viewHeight);
        selectBackground.draw(canvas);
    }

    private void drawTimeLabels(Canvas canvas) {
        String leftTimeString = TimeUtils.formatTimeWithSeconds(leftTime);
        String rightTimeString = TimeUtils.formatTimeWithSeconds(rightTime);
        float leftTimeWidth = textPaint.measureText(leftTimeString);
        // When the selection is wider than twice the label width, each label lines up with the
        // outer edge of its handle; otherwise the left label ends at leftX and the right one
        // starts at rightX, so they do not overlap. Only the left label is measured, and that
        // width also places the right one.
        if ((rightX - leftX) > 2 * leftTimeWidth) {
            canvas.drawText(leftTimeString, leftX - handleWidth, viewHeight + ScreenUtils.dpToPx(10), textPaint);
            canvas.drawText(rightTimeString, rightX + handleWidth - leftTimeWidth, viewHeight + ScreenUtils.dpToPx(10), textPaint);
        } else {
            canvas.drawText(leftTimeString, leftX - leftTimeWidth, viewHeight + ScreenUtils.dpToPx(10), textPaint);
            canvas.drawText(rightTimeString, rightX, viewHeight + ScreenUtils.dpToPx(10), textPaint);
        }
    }

    private static boolean isInsideRect(float x, float y, float left, float top, float right, float bottom) {
        return x > left && x < right && y > top && y < bottom;
    }

    /**
     * The sixth parameter acts as a vertical tolerance, not a bottom edge: true when x is strictly
     * between left and right and y lies within that distance of top.
     */
    private static boolean isNearVerticalLine(float x, float y, float left, float right, float top, float bottom) {
        return x > left && x < right && Math.abs(y - top) <= bottom;
    }

    private static boolean isNearLeftEdge(float x, float y, float left, float top, float bottom, float tolerance) {
        return 0 < left - x && left - x < tolerance && y > top && y < bottom;
    }

    private static boolean isNearRightEdge(float x, float y, float right, float top, float bottom, float tolerance) {
        return 0 < x - right && x - right < tolerance && y > top && y < bottom;
    }

    private int getTouchZone(float x, float y) {
        float left = leftX;
        float right = rightX;
        float top = 0;
        float bottom = viewHeight;
        // Checked in order, so the top and bottom bands win over the inside zone; with the default
        // sizes zone 5 covers only y from 15dp to 40dp. A touch exactly on leftX or rightX matches
        // no zone and gives -1.
        if (isNearVerticalLine(x, y, left, right, top, handleWidth)) {
            return 1;
        } else if (isNearVerticalLine(x, y, left, right, bottom, handleWidth)) {
            return 2;
        } else if (isNearLeftEdge(x, y, left, top, bottom, handleWidth)) {
            return 3;
        } else if (isNearRightEdge(x, y, right, top, bottom, handleWidth)) {
            return 4;
        } else if (isInsideRect(x, y, left, top, right, bottom)) {
            return 5;
        } else {
            return -1;
        }
    }

    private void initPaintsAndSizes() {
        textPaint = new Paint();
        linePaint = new Paint();
        textPaint.setTextSize(ScreenUtils.dpToPxFloat(11));
        linePaint.setColor(getResources().getColor(R.color.white86));
        // Must come after the Paint objects exist, since setLineColor colours textPaint; it also
        // loads the three drawables onDraw needs, starting in the download style.
        setLineColor(true);
        borderWidth = ScreenUtils.dpToPx(2);
        minSelectWidth = ScreenUtils.dpToPx(20);
        handleWidth = ScreenUtils.dpToPx(15);
        viewHeight = ScreenUtils.dpToPx(55);
    }

    private boolean onTouchDown(float x, float y) {
        touchZone = getTouchZone(x, y);
        // Every zone except 5, including -1, claims the gesture; returning false inside the
        // selection means this view gets no further events of that gesture.
        if (touchZone != 5) {
            return true;
        }
        return false;
    }

    private boolean onDragMove(int x, int y) {
        int rightMostSelectBorder;
        if (touchZone == 5) {
            return false;
        } else if (touchZone == 3) {
            // 拖动左边缘
            if (x > rightX - minSelectWidth) {
                // Keeps at least minSelectWidth; with rightX 300 and minSelectWidth 60, x 280 sets
                // leftX to 240 and sends no callback. No left bound is applied here; onDraw keeps
                // leftX at least handleWidth.
                leftX = rightX - minSelectWidth;
            } else {
                leftX = x;
                if (dragListener != null) {
                    dragListener.onDragSelect(true, x);
                }
            }
        } else if (touchZone == 4) {
            // 拖动右边缘
            if (x < leftX + minSelectWidth) {
                // Mirrors the left case; the listener only hears about positions that were not
                // clamped.
                rightX = leftX + minSelectWidth;
            } else {
                // Leaves 40dp plus one handle width free at the right of the screen.
                rightMostSelectBorder = ScreenUtils.screenWidth - ScreenUtils.dpToPx(20) * 2 - handleWidth;
                if (x > rightMostSelectBorder) {
                    rightX = rightMostSelectBorder;
                } else {
                    rightX = x;
                    if (dragListener != null) {
                        dragListener.onDragSelect(false, x);
                    }
                }
            }
        }
        // Zones 1, 2 and -1 also reach here, so they keep the gesture and block parent
        // interception without moving anything; y is never used.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMask(canvas);
        drawBorders(canvas);

        // 左把手不越出视图左侧
        if (leftX - handleWidth < 0) {
            // These corrections write back into leftX and rightX, so they persist beyond this
            // frame.
            leftX = handleWidth;
        }
        // 左右边缘越过
        if (leftX > rightX - minSelectWidth) {
            // An overlap is resolved by moving whichever edge is being dragged, keeping the other
            // fixed.
            if (touchZone == 3) {
                leftX = rightX - minSelectWidth;
            } else if (touchZone == 4) {
                rightX = leftX + minSelectWidth;
            }
        }

        leftHandle.setBounds(leftX - handleWidth, 0, leftX, viewHeight);
        leftHandle.draw(canvas);
        rightHandle.setBounds(rightX, 0, rightX + handleWidth, viewHeight);
        rightHandle.draw(canvas);
        drawTimeLabels(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event.getX(), event.getY());
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                boolean consumeMove = onDragMove(x, y);
                // While a handle drag is consumed, the parent, such as a scrolling container, may
                // not take over the gesture.
                if (consumeMove) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return consumeMove;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                break;
        }
        return false;
    }

    public void setLeftSelectTime(long time) {
        leftTime = time;
        invalidate();
    }

    public void setRightSelectTime(long time) {
        rightTime = time;
        invalidate();
    }

    // false-删除，true-下载
    public void setLineColor(boolean isDownload) {
        // Only swaps colour and drawables and does not invalidate, so the change shows on the next
        // draw.
        if (isDownload) {
            textPaint.setColor(getResources().getColor(R.color.color_00BAAD));
            selectBackground = getResources().getDrawable(R.drawable.cloud_select_download_bg);
            leftHandle = getResources().getDrawable(R.drawable.cloud_download_left);
            rightHandle = getResources().getDrawable(R.drawable.cloud_download_right);
        } else {
            textPaint.setColor(getResources().getColor(R.color.color_4F4F4F));
            selectBackground = getResources().getDrawable(R.drawable.cloud_select_delete_bg);
            leftHandle = getResources().getDrawable(R.drawable.cloud_delete_left);
            rightHandle = getResources().getDrawable(R.drawable.cloud_delete_right);
        }
    }

    public void setOnDragSelectListener(OnDragSelectListener listener) {
        this.dragListener = listener;
    }

    public interface OnDragSelectListener {
        /**
         * isStart is true for the left edge; dragSelectX is the raw touch x in view pixels.
         */
        void onDragSelect(boolean isStart, float dragSelectX);
    }
}
