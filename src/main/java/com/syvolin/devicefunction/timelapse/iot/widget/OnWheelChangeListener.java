package com.syvolin.devicefunction.timelapse.iot.widget;

/**
 * Told when a wheel's current item changes and when a turn of the wheel comes to rest.
 */
public interface OnWheelChangeListener {
    void onChanged(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
