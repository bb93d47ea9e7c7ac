package com.syvolin.base.event;

/** A camera detected something to warn of (posted as PlaybackState): its uid, the alert's sub type (a number) and time. */
public interface DetectWarnEvent {
    String getDeviceUid();

    String getSubType();

    long getTime();

    boolean isHandled();
}
