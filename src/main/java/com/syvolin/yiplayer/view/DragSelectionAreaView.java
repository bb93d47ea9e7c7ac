/*
 * Draws a horizontal selection window between two handles. Outside the window it draws a mask, and
 * across its top and bottom it draws thin bars. A touch-down is classified once into a region code
 * stored in touchRegion. Later move events use that code to drag the left or right handle, clamped
 * to a minimum gap and a right limit, and they report unclamped moves to OnDragSelectListener.
 * onDraw reads the same code to decide which handle gives way when the gap is too small. The start
 * and end times are kept alongside the handles and exposed through getters and setters.
 */
package com.syvolin.yiplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvolin.base.util.ScreenUtils;
import com.syvolin.yiplayer.R;

/**
 * 可拉动选择区域
 */
public class DragSelectionAreaView extends View {

  /**
   * Inner edge of the left handle: its drawable spans leftHandleX - handleWidth to leftHandleX.
   */
  private int leftHandleX;
  /**
   * Inner edge of the right handle: its drawable spans rightHandleX to rightHandleX + handleWidth.
   */
  private int rightHandleX;
  private int minHandleGap;
  private int handleWidth;
  private int barHeight;
  /**
   * Region code from the last touch-down (1 to 5 or -1); it stays set after the gesture ends and
   * is still read by onDraw.
   */
  private int touchRegion;
  private int areaHeight;
  private long leftSelectTime;
  private long rightSelectTime;
  private Paint textPaint;
  private Paint maskPaint;
  private Drawable selectBackground;
  private Drawable leftHandleDrawable;
  private Drawable rightHandleDrawable;
  private OnDragSelectListener dragSelectListener;

  public DragSelectionAreaView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  /**
   * The x bounds are strict, while the y distance is inclusive.
   */
  private static boolean isInRangeNearY(float x, float y, float minX, float maxX, float targetY, float yRange) {
    return x > minX && x < maxX && Math.abs(y - targetY) <= yRange;
  }

  /**
   * True when x lies strictly left of targetX by less than xRange, which is the left handle's own
   * strip.
   */
  private static boolean isInLeftZone(float x, float y, float targetX, float minY, float maxY, float xRange) {
    return 0 < (targetX - x) && (targetX - x) < xRange && y > minY && y < maxY;
  }

  private static boolean isInRightZone(float x, float y, float targetX, float minY, float maxY, float xRange) {
    return 0 < (x - targetX) && (x - targetX) < xRange && y > minY && y < maxY;
  }

  private static boolean isInsideRect(float x, float y, float minX, float minY, float maxX, float maxY) {
    return x > minX && x < maxX && y > minY && y < maxY;
  }

  private void drawOverlay(Canvas canvas) {
    // Each mask ends at the middle of its handle (half of handleWidth), and the right mask runs to
    // the screen's short side.
    Rect leftMaskRect = new Rect(0, 0, leftHandleX - handleWidth / 2, areaHeight);
    Rect rightMaskRect = new Rect(rightHandleX + handleWidth / 2, 0,
        ScreenUtils.getScreenShortSide(getContext()), areaHeight);
    canvas.drawRect(leftMaskRect, maskPaint);
    canvas.drawRect(rightMaskRect, maskPaint);
  }

  // 1: top edge, 2: bottom edge, 3: left handle, 4: right handle, 5: inside area, -1: elsewhere
  private int getTouchRegion(float touchX, float touchY) {
    int result = -1;
    int left = leftHandleX;
    int right = rightHandleX;
    int height = areaHeight;

    // The order of checks decides overlaps: the top and bottom strips between the handles win over
    // the interior. Example with left=100, right=300, handleWidth=45, height=165: (200,30) is
    // within 45 of y=0 and gives 1; (200,80) gives 5; (80,80) lies 20 left of the left handle and
    // gives 3.
    if (isInRangeNearY(touchX, touchY, left, right, 0, handleWidth)) {
      result = 1;
    } else if (isInRangeNearY(touchX, touchY, left, right, height, handleWidth)) {
      result = 2;
    } else if (isInLeftZone(touchX, touchY, left, 0, height, handleWidth)) {
      result = 3;
    } else if (isInRightZone(touchX, touchY, right, 0, height, handleWidth)) {
      result = 4;
    } else if (isInsideRect(touchX, touchY, left, 0, right, height)) {
      result = 5;
    }

    return result;
  }

  private void drawBorders(Canvas canvas) {
    // The bars are barHeight thick and reach 2px past each handle edge.
    selectBackground.setBounds(leftHandleX - 2, 0, rightHandleX + 2, barHeight);
    selectBackground.draw(canvas);

    selectBackground.setBounds(leftHandleX - 2, areaHeight - barHeight, rightHandleX + 2, areaHeight);
    selectBackground.draw(canvas);
  }

  private void initView() {
    textPaint = new Paint();
    maskPaint = new Paint();
    textPaint.setTextSize(ScreenUtils.dpToPx(getContext(), 11));
    maskPaint.setColor(getResources().getColor(R.color.white86));
    boolean isDownload = true;
    // Starts in download styling. This call must come after textPaint is created, because
    // setLineColor colours it.
    setLineColor(isDownload);
    barHeight = ScreenUtils.dpToPxInt(2, getContext());
    minHandleGap = ScreenUtils.dpToPxInt(20, getContext());
    handleWidth = ScreenUtils.dpToPxInt(15, getContext());
    areaHeight = ScreenUtils.dpToPxInt(55, getContext());
  }

  private boolean onTouchDown(float touchX, float touchY) {
    touchRegion = getTouchRegion(touchX, touchY);
    // A press inside the window returns false, so this view gets no further events from that
    // gesture; edge, handle and outside presses are consumed.
    return touchRegion != 5;
  }

  private boolean onTouchDrag(int touchX, int touchY) {
    boolean res = true;
    // Edge (1, 2) and outside (-1) regions move nothing but still return true, which keeps the
    // parent from intercepting.
    if (touchRegion == 5) {
      res = false;
    } else if (touchRegion == 3) {
      // The left handle cannot come within minHandleGap of the right one; a clamped move is not
      // reported to the listener.
      if (touchX > (rightHandleX - minHandleGap)) {
        leftHandleX = rightHandleX - minHandleGap;
      } else {
        leftHandleX = touchX;
        if (dragSelectListener != null)
          dragSelectListener.onDragSelect(true, touchX);
      }
    } else if (touchRegion == 4) {
      if (touchX < (leftHandleX + minHandleGap)) {
        rightHandleX = leftHandleX + minHandleGap;
      } else {
        int dp20 = ScreenUtils.dpToPxInt(20, getContext());
        // Right limit, e.g. short side 1080px at density 3: 1080 - 60*2 - 45 = 915.
        int maxX = ScreenUtils.getScreenShortSide(getContext()) - dp20 * 2 - handleWidth;
        if (touchX > maxX) {
          rightHandleX = maxX;
        } else {
          rightHandleX = touchX;
          if (dragSelectListener != null)
            dragSelectListener.onDragSelect(false, touchX);
        }
      }
    }
    return res;
  }

  public void setSelectRange(int selectRange, long startTime, long endTime) {
    // The window is centred 20dp left of screen centre, e.g. 1080/2 - 60 = 480; a selectRange of
    // 100 gives handles at 380 and 580.
    int centerX = ScreenUtils.getScreenShortSide(getContext()) / 2 - ScreenUtils.dpToPxInt(20, getContext());
    leftHandleX = centerX - selectRange;
    rightHandleX = centerX + selectRange;
    leftSelectTime = startTime;
    rightSelectTime = endTime;
    invalidate();
  }

  public long getLeftSelectTime() {
    return leftSelectTime;
  }

  public long getRightSelectTime() {
    return rightSelectTime;
  }

  public void setSelectTimes(long startTime, long endTime) {
    leftSelectTime = startTime;
    rightSelectTime = endTime;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The mask and bars are drawn before the guards below adjust the handle positions, so they use
    // this frame's unguarded values.
    drawOverlay(canvas);
    drawBorders(canvas);
    // left guard
    {
      // Keeps the left handle drawable from starting left of x=0.
      if (leftHandleX - handleWidth < 0) {
        leftHandleX = handleWidth;
      }
    }
    // min gap guard
    {
      if (leftHandleX > rightHandleX - minHandleGap) {
        // The handle being dragged is the one pushed back; any other region code leaves both
        // handles unchanged.
        if (touchRegion == 3) {
          leftHandleX = rightHandleX - minHandleGap;
        } else if (touchRegion == 4) {
          rightHandleX = leftHandleX + minHandleGap;
        }
      }
    }
    // left handle
    {
      leftHandleDrawable.setBounds(leftHandleX - handleWidth, 0,
          leftHandleX, areaHeight);
      leftHandleDrawable.draw(canvas);
    }
    // right handle
    {
      rightHandleDrawable.setBounds(rightHandleX, 0,
          rightHandleX + handleWidth, areaHeight);
      rightHandleDrawable.draw(canvas);
    }
  }

  /**
   * Swaps the paint colour and drawables but does not invalidate, so callers must trigger a redraw
   * themselves.
   */
  public void setLineColor(boolean isDownload) {
    if (isDownload) {
      textPaint.setColor(getResources().getColor(R.color.color_00BAAD));
      selectBackground = getResources().getDrawable(R.drawable.cloud_select_download_bg);
      leftHandleDrawable = getResources().getDrawable(R.drawable.cloud_download_left);
      rightHandleDrawable = getResources().getDrawable(R.drawable.cloud_download_right);
    } else {
      textPaint.setColor(getResources().getColor(R.color.text_black));
      selectBackground = getResources().getDrawable(R.drawable.cloud_select_delete_bg);
      leftHandleDrawable = getResources().getDrawable(R.drawable.cloud_delete_left);
      rightHandleDrawable = getResources().getDrawable(R.drawable.cloud_delete_right);
    }
  }

  public void setOnDragSelectListener(OnDragSelectListener callback) {
    dragSelectListener = callback;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        return onTouchDown(event.getX(), event.getY());
      case MotionEvent.ACTION_MOVE:
        boolean isDrag = onTouchDrag((int) event.getX(), (int) event.getY());
        if (isDrag) {
          // While a handle is being dragged the parent may not steal the move events; otherwise
          // the parent is allowed to intercept again.
          getParent().requestDisallowInterceptTouchEvent(true);
        } else {
          getParent().requestDisallowInterceptTouchEvent(false);
        }
        return isDrag;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        // Always releases the parent's interception lock when the gesture ends.
        getParent().requestDisallowInterceptTouchEvent(false);
        return true;
      default:
        break;
    }
    return false;
  }

  public void setLeftSelectTime(long leftTime) {
    this.leftSelectTime = leftTime;
    invalidate();
  }

  public void setRightSelectTime(long rightTime) {
    this.rightSelectTime = rightTime;
    invalidate();
  }

  public interface OnDragSelectListener {

    /**
     * @param draggingLeft 是否拖拽左边
     * @param x            拖拽的x坐标位置
     */
    void onDragSelect(boolean draggingLeft, float x);
  }

}
