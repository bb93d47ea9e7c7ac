/*
 * Draws a rounded track with a round thumb at the left when off and at the right when on, sized
 * from dimension resources. A click goes through performClick, which flips the state and then
 * calls the listener, while setChecked redraws on change and calls no one.
 */
package com.syvolin.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvolin.base.R;

/**
 * On/off switch. A tap flips it and tells the listener; setChecked only sets the state and tells
 * no one. With setHandleTouchEvent(false) it leaves taps to its parent, so the row decides.
 */
public class zjSwitch extends View {

    private boolean checked;
    private boolean handleTouchEvent = true;
    private OnSwitchChangedListener onSwitchChangedListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public zjSwitch(Context context) {
        this(context, null);
    }

    public zjSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    public void setHandleTouchEvent(boolean handleTouchEvent) {
        this.handleTouchEvent = handleTouchEvent;
        // Clearing clickable as well keeps the view from taking the touch when it does not handle
        // it.
        setClickable(handleTouchEvent);
    }

    public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
        this.onSwitchChangedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled or when not handling touch lets the touch go on to the
        // parent.
        if (!handleTouchEvent || !isEnabled()) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The super call runs any OnClickListener before the flip, so that listener sees the old
        // state.
        super.performClick();
        setChecked(!checked);
        if (onSwitchChangedListener != null) {
            onSwitchChangedListener.onSwitchChanged(this, checked);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getResources().getDimensionPixelSize(R.dimen.base_switch_width);
        int height = getResources().getDimensionPixelSize(R.dimen.base_switch_height);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Half the height gives the track round ends, and the thumb uses the same centre offset.
        float radius = h / 2f;
        track.set(0, 0, w, h);
        paint.setColor(getResources().getColor(checked ? R.color.base_switch_on : R.color.base_switch_off));
        if (!isEnabled()) {
            // Alpha 110 of 255 dims the track while the switch is disabled.
            paint.setAlpha(110);
        }
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(getResources().getColor(R.color.base_switch_thumb));
        // The thumb sits inside the track by a tenth of the height: with h = 30 its radius is 15 -
        // 3 = 12.
        float inset = h / 10f;
        float cx = checked ? w - radius : radius;
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }

    public interface OnSwitchChangedListener {
        void onSwitchChanged(zjSwitch view, boolean checked);
    }
}
