/*
 * FrameLayout whose only change is a transparent background, set in both constructors so it
 * applies whether or not a default style attribute is given. The attach, detach and layout
 * overrides only call through to FrameLayout and add nothing.
 */
package com.syvolin.devicefunction.directionctrl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TopView extends FrameLayout {

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground(context);
    }

    private void initBackground(Context context) {
        // Runs after the super constructor has applied XML attributes, so it replaces any
        // background given in the layout.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public TopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBackground(context);
    }
}
