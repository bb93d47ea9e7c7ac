package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One item view of a TopView overlay. Bound to its item, it stands at the item's start point.
 */
public class MovedView extends FrameLayout {
    private TopView.Item item;

    public MovedView(Context context) {
        super(context);
    }

    public MovedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindItem(TopView.Item item) {
        this.item = item;
        if (item.startPoint != null) {
            item.setPosition(item.startPoint);
        }
    }
}
