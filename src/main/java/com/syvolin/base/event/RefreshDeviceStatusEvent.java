package com.syvolin.base.event;

/** The device list's network state: status is whether the list could be reached. */
public class RefreshDeviceStatusEvent {
    public final boolean status;

    public RefreshDeviceStatusEvent(boolean status) {
        this.status = status;
    }
}
