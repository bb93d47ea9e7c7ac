/*
 * Draws a circular joystick pad and turns touch positions into four discrete directions for a
 * DirectionListener. onMeasure sizes the pad from its width, and onTouchEvent moves the thumb,
 * keeps it inside the circle and asks computeDirection to classify the point. onDraw then paints
 * the thumb and the image for the active direction. lastDirection links these steps: the listener
 * gets onDirectionChanged only when the direction changes, and onStop once when the touch leaves
 * every zone or ends, so a listener must be set before the first touch that reaches a zone.
 */
package com.syvolin.devicefunction.directionctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.syvolin.log.AntsLog;
import com.syvolin.devicefunction.R;

public class DirectionCtrlView extends FrameLayout {
    private static final int UNKNOWN_DIRECTION = -1;
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int TOP = 2;
    private static final int BOTTOM = 3;
    private int centerX;
    private int centerY;
    /**
     * Outer radius of the pad; touches farther than this from the center are ignored.
     */
    private int radius;
    private int thumbX;
    private int thumbY;
    /**
     * Active direction, or UNKNOWN_DIRECTION when idle; it controls both the listener calls and
     * which image onDraw paints.
     */
    private int lastDirection = UNKNOWN_DIRECTION;
    private boolean touching;
    private Drawable centerDrawable;
    private Drawable leftDrawable;
    private Drawable rightDrawable;
    private Drawable bottomDrawable;
    private Drawable topDrawable;
    private DirectionListener listener;
    private int thumbRadius;
    private int viewSize;
    /**
     * Selects the alternate "_h_" images for drawables loaded after it is set.
     */
    private boolean crossScreen;

    public DirectionCtrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCenter();
    }

    private double distanceBetween(float x0, float y0, float x1, float y1) {
        float x = x0 - x1, y = y0 - y1;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * edgeSize is a third of the width. LEFT needs x in the left third and a horizontal offset at
     * least as large as the vertical one; RIGHT, TOP and BOTTOM follow the same rule for their
     * side. The checks run in that order, so diagonal ties go to LEFT or RIGHT. On a 300-pixel
     * view, a touch at (40, 130) gives dx -110 and dy -20, which is LEFT.
     */
    private void computeDirection(float x, float y, float edgeSize) {
        int direction = UNKNOWN_DIRECTION;
        float dx = x - centerX, dy = y - centerY;
        if (x < edgeSize && dx < 0 && Math.abs(dx) >= Math.abs(dy)) {
            direction = LEFT;
        } else if (x > edgeSize * 2 && dx > 0 && dx >= Math.abs(dy)) {
            direction = RIGHT;
        } else if (y < edgeSize && dy < 0 && Math.abs(dx) <= Math.abs(dy)) {
            direction = TOP;
        } else if (y > edgeSize * 2 && dy > 0 && Math.abs(dx) <= dy) {
            direction = BOTTOM;
        } else if(lastDirection != UNKNOWN_DIRECTION) {
            listener.onStop();
            lastDirection = UNKNOWN_DIRECTION;
            return;
        }
        // Further events in the same zone neither reload the image nor notify again.
        if (direction == lastDirection) return;
        switch (direction) {
            case LEFT:
                AntsLog.d("DirectionCtrlView", "DirectionCtrlView : left");
                // The image is loaded when the direction is entered and kept for onDraw.
                leftDrawable = getResources().getDrawable(crossScreen ?
                                R.drawable.devfun_controller_h_left :
                                R.drawable.devfun_controller_left);
                listener.onDirectionChanged(LEFT);
                break;
            case RIGHT:
                AntsLog.d("DirectionCtrlView", "DirectionCtrlView : right");
                rightDrawable = getResources().getDrawable(crossScreen ?
                                R.drawable.devfun_controller_h_right :
                                R.drawable.devfun_controller_right);
                listener.onDirectionChanged(RIGHT);
                break;
            case TOP:
                AntsLog.d("DirectionCtrlView", "DirectionCtrlView : top");
                topDrawable = getResources().getDrawable(crossScreen ?
                                R.drawable.devfun_controller_h_top :
                                R.drawable.devfun_controller_top);
                listener.onDirectionChanged(TOP);
                break;
            case BOTTOM:
                AntsLog.d("DirectionCtrlView", "DirectionCtrlView : bottom");
                bottomDrawable = getResources().getDrawable(crossScreen ?
                                R.drawable.devfun_controller_h_bottom :
                                R.drawable.devfun_controller_bottom);
                listener.onDirectionChanged(BOTTOM);
                break;
            default:
                break;
        }
        lastDirection = direction;
    }

    private void initCenter() {
        centerDrawable = getResources()
                .getDrawable(crossScreen ?
                        R.drawable.devfun_controller_h_center :
                        R.drawable.devfun_controller_center);
        // The thumb size comes from the image, not from the view, so the clamp in onTouchEvent
        // assumes the thumb is smaller than radius.
        thumbRadius = centerDrawable.getMinimumWidth() / 2;
    }

    public DirectionCtrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCenter();
    }

    public void setListener(DirectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw the thumb
        centerDrawable.setBounds(thumbX - thumbRadius, thumbY - thumbRadius, thumbX + thumbRadius, thumbY + thumbRadius);
        centerDrawable.draw(canvas);
        // The direction image covers the whole viewSize square and is drawn after the thumb, so it
        // lies on top.
        if (lastDirection > UNKNOWN_DIRECTION) {
            Rect drawableRect = new Rect(0, 0, viewSize, viewSize);
            // Draw the drawable that represents current direction
            switch (lastDirection) {
                case LEFT:
                    leftDrawable.setBounds(drawableRect);
                    leftDrawable.draw(canvas);
                    break;
                case RIGHT:
                    rightDrawable.setBounds(drawableRect);
                    rightDrawable.draw(canvas);
                    break;
                case TOP:
                    topDrawable.setBounds(drawableRect);
                    topDrawable.draw(canvas);
                    break;
                case BOTTOM:
                    bottomDrawable.setBounds(drawableRect);
                    bottomDrawable.draw(canvas);
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The control is treated as a square sized by its width; the thumb rests at its center
        viewSize = MeasureSpec.getSize(widthMeasureSpec);
        radius = viewSize / 2;
        centerX = centerY = viewSize / 2;
        // During a touch, a re-measure leaves the thumb where the finger put it.
        if (!touching) {
            thumbX = centerX;
            thumbY = centerY;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // partial divides as integers before the float conversion, for example 300 / 3 = 100, and
        // serves as the zone boundary.
        float x = event.getX(), y = event.getY(), partial = viewSize / 3;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                double distance = distanceBetween(x, y, centerX, centerY);
                // If the touched point isn't in the direction circle
                if (distance > radius) {
                    // Touches outside the pad are consumed without moving the thumb or changing
                    // the direction.
                    return true;
                }
                // If the touched point is in the circle of thumb
                if (distance <= radius - thumbRadius) {
                    thumbX = (int) x;
                    thumbY = (int) y;
                } else {
                    // If the touched point is near the circle edge
                    thumbX = (int) (radius + (x - centerX) * (radius - thumbRadius) / distance);
                    thumbY = (int) (radius + (radius - thumbRadius) * (y - centerY) / distance);
                }
                // The direction is classified from the raw touch point, not from the clamped
                // thumb.
                computeDirection(x, y, partial);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                thumbX = centerX;
                thumbY = centerY;
                if (lastDirection != UNKNOWN_DIRECTION) {
                    listener.onStop();
                    lastDirection = UNKNOWN_DIRECTION;
                }
                invalidate();
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setCrossScreen(boolean crossScreen) {
        this.crossScreen = crossScreen;
    }

    /**
     * onDirectionChanged receives LEFT (0), RIGHT (1), TOP (2) or BOTTOM (3) on each change, and
     * onStop is called once no direction is active.
     */
    public interface DirectionListener {
        void onDirectionChanged(int direction);

        void onStop();
    }
}
