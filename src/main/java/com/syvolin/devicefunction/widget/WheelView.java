/*
 * Extends the android-wheel WheelView. getItemTextColor takes each item's colour from the pair set
 * by setTextColors, then from the colour of this package's ArrayWheelAdapter, then from the base
 * wheel. addScrollingListener wraps a listener of this package in the library's own.
 */
package com.syvolin.devicefunction.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.syvolin.devicefunction.widget.adapter.ArrayWheelAdapter;

/**
 * The app's wheel: the android-wheel view with a background resource, its own colours for the
 * current and the other items (else the adapter's text colour), and scroll listeners of this
 * package.
 */
public class WheelView extends kankan.wheel.widget.WheelView {
    /**
     * Null until setTextColors is called. Both fields are set together, so a non-null current
     * colour means the other colour is set too.
     */
    private Integer currentTextColor;
    private Integer otherTextColor;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    public void setTextColors(int currentColor, int otherColor) {
        currentTextColor = currentColor;
        otherTextColor = otherColor;
        invalidate();
    }

    @Override
    protected int getItemTextColor(boolean current) {
        if (currentTextColor != null) {
            // With setTextColors(red, gray), the current item is red and every other item is gray.
            return current ? currentTextColor : otherTextColor;
        }
        if (getViewAdapter() instanceof ArrayWheelAdapter && ((ArrayWheelAdapter<?>) getViewAdapter()).getTextColor() != null) {
            // The adapter's single colour is used for the current item and the others alike.
            return ((ArrayWheelAdapter<?>) getViewAdapter()).getTextColor();
        }
        return super.getItemTextColor(current);
    }

    public void addScrollingListener(final OnWheelScrollListener listener) {
        addScrollingListener(new kankan.wheel.widget.OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(kankan.wheel.widget.WheelView wheel) {
                listener.onScrollingStarted(WheelView.this);
            }

            @Override
            public void onScrollingFinished(kankan.wheel.widget.WheelView wheel) {
                listener.onScrollingFinished(WheelView.this);
            }
        });
    }
}
