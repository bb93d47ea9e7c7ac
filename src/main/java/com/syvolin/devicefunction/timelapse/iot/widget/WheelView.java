/*
 * Adapts the android-wheel WheelView to the app's OnWheelChangeListener. Each registration adds
 * one changed listener and one scrolling listener to the base wheel, and both forward to the same
 * listener.
 */
package com.syvolin.devicefunction.timelapse.iot.widget;

import android.content.Context;
import android.util.AttributeSet;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;

/**
 * The wheel of the time-lapse pickers: one OnWheelChangeListener hears both each change of the
 * current item and the end of each turn.
 */
public class WheelView extends kankan.wheel.widget.WheelView {
    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addChangingListener(final OnWheelChangeListener listener) {
        addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(kankan.wheel.widget.WheelView wheel, int oldValue, int newValue) {
                // The old and new values are dropped, and the listener gets this subclass instance
                // instead of the base-typed wheel argument.
                listener.onChanged(WheelView.this);
            }
        });
        addScrollingListener(new OnWheelScrollListener() {
            // The start of a turn is not passed on.
            @Override
            public void onScrollingStarted(kankan.wheel.widget.WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(kankan.wheel.widget.WheelView wheel) {
                listener.onScrollingFinished(WheelView.this);
            }
        });
    }
}
