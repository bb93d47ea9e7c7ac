/*
 * Adds no members; everything it has comes from E911OrderPaidEvent.
 */
package com.syvolin.cloud.e911.model;

public class DeviceInfo2 extends com.syvolin.cloud.e911.event.E911OrderPaidEvent {
}
