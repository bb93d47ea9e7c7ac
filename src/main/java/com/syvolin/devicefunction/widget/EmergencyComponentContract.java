package com.syvolin.devicefunction.widget;

/**
 * The wheel scroll listener under the name the cloud time picker uses.
 */
public interface EmergencyComponentContract extends OnWheelScrollListener {
}
