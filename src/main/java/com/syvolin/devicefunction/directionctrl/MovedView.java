/*
 * FrameLayout with no added behaviour: both constructors and the onLayout override pass straight
 * to the parent class, so children are laid out exactly as in a plain FrameLayout.
 */
package com.syvolin.devicefunction.directionctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MovedView extends FrameLayout {

    public MovedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public MovedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
