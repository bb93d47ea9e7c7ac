package com.syvolin.base.model;

import com.syvolin.base.event.RefreshDeviceStatusEvent;

/** The device-status event that the device list posts and listens for. */
public class EventFactory extends RefreshDeviceStatusEvent {
    private EventFactory(boolean status) {
        super(status);
    }

    public static EventFactory create(boolean status) {
        return new EventFactory(status);
    }
}
