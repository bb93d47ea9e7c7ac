/*
 * A RecyclerView that returns false from dispatchTouchEvent for every touch, so neither it nor its
 * item views handle touches and each event is left for the parent view.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 子条目不处理touch事件，让父view来处理touch事件
 */

public class NoDispatchRecyclerView extends RecyclerView {
    public NoDispatchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDispatchRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }
}
