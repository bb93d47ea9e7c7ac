/*
 * Draws a horizontal range picker. Two handles sit on the inner edges leftX and rightX, a mask
 * covers what lies outside them, thin strips mark the top and bottom of the range, and two
 * clock-time labels sit under it. A touch down picks a zone with hitTest and stores it in
 * selectedArea. Later moves drag only the left or right handle, clamp it and report the new x to
 * the DragSelectListener. onDraw reads the same selectedArea to decide which edge gives way when
 * the gap falls below minGap. Times come in from outside through setSelection, setSelectTimes and
 * the one-side setters, each of which redraws.
 */
package com.syvolin.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.cloud.R;

public class DragSelectionAreaView extends View {
    private Drawable leftHandleDrawable;
    private Drawable rightHandleDrawable;
    private Paint maskPaint;
    private Paint textPaint;
    private int viewHeight;
    /**
     * Smallest distance allowed between leftX and rightX; both onTouchMove and onDraw enforce it.
     */
    private int minGap;
    /**
     * Inner edge of the left handle, in view pixels. The handle fills the handleWidth to its left,
     * so onDraw keeps this value at handleWidth or more.
     */
    private int leftX;
    /**
     * Inner edge of the right handle; that handle fills the handleWidth to its right.
     */
    private int rightX;
    /**
     * Zone code from hitTest at the last touch down: 1 is the top band, 2 the bottom band, 3 the
     * left handle, 4 the right handle, 5 inside the range and -1 none. It is kept after the finger
     * lifts and still steers onDraw's gap clamp.
     */
    private int selectedArea;
    private int borderWidth;
    private Drawable selectBgDrawable;
    private int handleWidth;
    private long leftSelectTime;
    private long rightSelectTime;
    private DragSelectListener dragListener;

    public interface DragSelectListener {
        /**
         * isLeft is true when the left handle moved, and posX is that handle's new inner x in view
         * pixels. It is not called when a move is clamped.
         */
        void onSelectChanged(boolean isLeft, float posX);
    }

    public DragSelectionAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Each mask rectangle stops at the middle of a handle, so the outer half of each handle lies
     * over the mask. The right one reaches to the screen's short side, not to the view width.
     */
    private void drawMask(Canvas canvas) {
        Rect leftRect = new Rect(0, 0, leftX - handleWidth / 2, viewHeight);
        Rect rightRect = new Rect(rightX + handleWidth / 2, 0, ScreenUtils.getScreenShortSide(getContext()), viewHeight);
        canvas.drawRect(leftRect, maskPaint);
        canvas.drawRect(rightRect, maskPaint);
    }

    /**
     * Both strips reach 2px past each inner edge, into the handles.
     */
    private void drawSelectionBorder(Canvas canvas) {
        // Top border
        selectBgDrawable.setBounds(leftX - 2, 0, rightX + 2, borderWidth);
        selectBgDrawable.draw(canvas);
        // Bottom border
        selectBgDrawable.setBounds(leftX - 2, viewHeight - borderWidth, rightX + 2, viewHeight);
        selectBgDrawable.draw(canvas);
    }

    /**
     * Baselines sit 10dp below viewHeight, and both placements use the left label's width for the
     * right label too. Example: with 120px labels and a 300px range (more than 240), the left
     * label starts at the left handle's outer edge and the right label ends at the right handle's
     * outer edge. With a 200px range, the left label ends at leftX and the right label starts at
     * rightX.
     */
    private void drawTimeLabels(Canvas canvas) {
        String leftTimeStr = DateUtils2.formatClockTimeWithSeconds(leftSelectTime);
        String rightTimeStr = DateUtils2.formatClockTimeWithSeconds(rightSelectTime);
        float leftTextWidth = textPaint.measureText(leftTimeStr);

        if (rightX - leftX > 2 * leftTextWidth) {
            canvas.drawText(leftTimeStr, leftX - handleWidth, viewHeight + ScreenUtils.dpToPxInt(10, getContext()), textPaint);
            canvas.drawText(rightTimeStr, rightX + handleWidth - leftTextWidth, viewHeight + ScreenUtils.dpToPxInt(10, getContext()), textPaint);
        } else {
            canvas.drawText(leftTimeStr, leftX - leftTextWidth, viewHeight + ScreenUtils.dpToPxInt(10, getContext()), textPaint);
            canvas.drawText(rightTimeStr, rightX, viewHeight + ScreenUtils.dpToPxInt(10, getContext()), textPaint);
        }
    }

    /**
     * The bands are checked first, so a point within handleWidth of the top or bottom, between the
     * edges, counts as 1 or 2 rather than 5. Example with handleWidth 45, viewHeight 165, leftX
     * 300 and rightX 600: (450, 30) gives 1, (450, 100) gives 5, (280, 100) gives 3, (620, 100)
     * gives 4 and (100, 100) gives -1.
     */
    private int hitTest(float x, float y) {
        int selected = -1;
        int left = leftX;
        int right = rightX;
        int height = viewHeight;

        if (isNearHorizontalEdge(x, y, left, right, 0, handleWidth)) {
            selected = 1;
        } else if (isNearHorizontalEdge(x, y, left, right, height, handleWidth)) {
            selected = 2;
        } else if (isInLeftHandle(x, y, left, 0, height, handleWidth)) {
            selected = 3;
        } else if (isInRightHandle(x, y, right, 0, height, handleWidth)) {
            selected = 4;
        } else if (isInsideRect(x, y, left, 0, right, height)) {
            selected = 5;
        }
        return selected;
    }

    /**
     * The paints must exist before setLineColor runs, because it sets the colour on textPaint. All
     * sizes are dp values turned into pixels for the current screen.
     */
    private void initView() {
        textPaint = new Paint();
        maskPaint = new Paint();
        textPaint.setTextSize(ScreenUtils.dpToPx(getContext(), 11));
        maskPaint.setColor(getResources().getColor(R.color.white86));
        setLineColor(true);
        borderWidth = ScreenUtils.dpToPxInt(2, getContext());
        minGap = ScreenUtils.dpToPxInt(20, getContext());
        handleWidth = ScreenUtils.dpToPxInt(15, getContext());
        viewHeight = ScreenUtils.dpToPxInt(55, getContext());
    }

    private static boolean isNearHorizontalEdge(float x, float y, float left, float right, float edgeY, float threshold) {
        return x > left && x < right && Math.abs(y - edgeY) <= threshold;
    }

    private static boolean isInsideRect(float x, float y, float left, float top, float right, float bottom) {
        return x > left && x < right && y > top && y < bottom;
    }

    /**
     * True only in the handleWidth strip just left of handleX, with both ends open;
     * isInRightHandle is the mirror of this on the right side.
     */
    private static boolean isInLeftHandle(float x, float y, float handleX, float top, float bottom, float width) {
        return 0 < handleX - x && handleX - x < width && y > top && y < bottom;
    }

    private static boolean isInRightHandle(float x, float y, float handleX, float top, float bottom, float width) {
        return 0 < x - handleX && x - handleX < width && y > top && y < bottom;
    }

    /**
     * Returning false for the inside zone leaves the gesture to other views, so this view gets no
     * further events from it. Any other result, including -1, takes the gesture.
     */
    private boolean onTouchDown(float x, float y) {
        selectedArea = hitTest(x, y);
        return selectedArea != 5;
    }

    /**
     * Only zones 3 and 4 move anything. Other zones still return true, so the parent stays blocked
     * from intercepting.
     */
    private boolean onTouchMove(int x, int y) {
        if (selectedArea == 5) return false;

        if (selectedArea == 3) {
            // A clamped move pins the edge minGap from the other edge and skips the listener.
            if (x > rightX - minGap) {
                leftX = rightX - minGap;
                return true;
            }
            leftX = x;
            if (dragListener != null) {
                dragListener.onSelectChanged(true, x);
            }
        } else if (selectedArea == 4) {
            if (x < leftX + minGap) {
                rightX = leftX + minGap;
                return true;
            }
            // Right limit: the short side, minus two 20dp margins, minus handleWidth. Example on a
            // 1080px short side at density 3: 1080 - 120 - 45 = 915.
            int maxRight = ScreenUtils.getScreenShortSide(getContext()) - ScreenUtils.dpToPxInt(20, getContext()) * 2 - handleWidth;
            if (x > maxRight) {
                rightX = maxRight;
                return true;
            }
            rightX = x;
            if (dragListener != null) {
                dragListener.onSelectChanged(false, x);
            }
        }
        return true;
    }

    /**
     * Centres the range at half the short side less 20dp, with width on each side. Example: 1080px
     * at density 3 gives a centre of 480, so width 100 sets leftX 380 and rightX 580.
     */
    public void setSelection(int width, long startTime, long endTime) {
        int screenCenter = ScreenUtils.getScreenShortSide(getContext()) / 2 - ScreenUtils.dpToPxInt(20, getContext());
        leftX = screenCenter - width;
        rightX = screenCenter + width;
        leftSelectTime = startTime;
        rightSelectTime = endTime;
        invalidate();
    }

    public void setSelectTimes(long leftTime, long rightTime) {
        leftSelectTime = leftTime;
        rightSelectTime = rightTime;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMask(canvas);
        drawSelectionBorder(canvas);

        // Keeps the left handle's outer edge at x 0 or more.
        if (leftX - handleWidth < 0) {
            leftX = handleWidth;
        }

        // When the range is narrower than minGap, the edge of the last-touched handle gives way;
        // with any other zone, nothing changes here.
        if (leftX > rightX - minGap) {
            if (selectedArea == 3) {
                leftX = rightX - minGap;
            } else if (selectedArea == 4) {
                rightX = leftX + minGap;
            }
        }

        leftHandleDrawable.setBounds(leftX - handleWidth, 0, leftX, viewHeight);
        leftHandleDrawable.draw(canvas);

        rightHandleDrawable.setBounds(rightX, 0, rightX + handleWidth, viewHeight);
        rightHandleDrawable.draw(canvas);

        drawTimeLabels(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a move is handled, the parent is told not to intercept, so a scrolling container
        // cannot take the drag. Up and cancel lift that block.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                boolean handled = onTouchMove((int) event.getX(), (int) event.getY());
                if (handled) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return handled;

            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event.getX(), event.getY());

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return false;
    }

    public void setLeftSelectTime(long leftTime) {
        leftSelectTime = leftTime;
        invalidate();
    }

    /**
     * true loads the download drawables and text colour, false loads the delete ones. They are
     * used the next time the view draws.
     */
    public void setLineColor(boolean useDownloadStyle) {
        if (useDownloadStyle) {
            textPaint.setColor(getResources().getColor(R.color.color_00BAAD));
            selectBgDrawable = getResources().getDrawable(R.drawable.cloud_select_download_bg);
            leftHandleDrawable = getResources().getDrawable(R.drawable.cloud_download_left);
            rightHandleDrawable = getResources().getDrawable(R.drawable.cloud_download_right);
        } else {
            textPaint.setColor(getResources().getColor(R.color.color_4F4F4F));
            selectBgDrawable = getResources().getDrawable(R.drawable.cloud_select_delete_bg);
            leftHandleDrawable = getResources().getDrawable(R.drawable.cloud_delete_left);
            rightHandleDrawable = getResources().getDrawable(R.drawable.cloud_delete_right);
        }
    }

    public void setOnDragSelectListener(DragSelectListener listener) {
        dragListener = listener;
    }

    public void setRightSelectTime(long rightTime) {
        rightSelectTime = rightTime;
        invalidate();
    }
}
