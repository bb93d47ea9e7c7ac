package com.syvolin.devicefunction.widget.adapter;

import android.content.Context;

/**
 * Array adapter of the app's wheel that also carries the colour its items are drawn in.
 */
public class ArrayWheelAdapter<T> extends kankan.wheel.widget.adapters.ArrayWheelAdapter<T> {
    private Integer textColor;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context, items);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Null until setTextColor is called.
     */
    public Integer getTextColor() {
        return textColor;
    }
}
