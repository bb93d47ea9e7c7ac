package com.syvolin.base.event;

/** A device's picture changed: the device list draws its rows again. */
public class RefreshDevicePicEvent {
}
