package com.syvolin.devicefunction.widget;

/**
 * Told when a turn of a wheel starts and when it comes to rest.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
