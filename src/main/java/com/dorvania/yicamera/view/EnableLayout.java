/*
 * A RelativeLayout that, while noClick is true, consumes every touch event before its children see
 * it, so the whole subtree ignores touches without changing any child's enabled state.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class EnableLayout extends RelativeLayout{
    boolean noClick = false;
    public EnableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (noClick) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setNoClick(boolean noClick) {
        this.noClick = noClick;
    }
}
