package com.syvolin.cloud.e911.event;

/**
 * An E911 order has been paid; the device list fetches the E911 state again.
 */
public class E911OrderPaidEvent {
}
