package com.syvolin.base.event;

/** A camera detected something to warn of: its uid, the alert's sub type (a number) and time. */
public class DetectWarnEvent {
    private final String deviceUid;
    private final String subType;
    private final long time;
    private final boolean handled;

    public DetectWarnEvent(String deviceUid, String subType, long time, boolean handled) {
        this.deviceUid = deviceUid;
        this.subType = subType;
        this.time = time;
        this.handled = handled;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public String getSubType() {
        return subType;
    }

    public long getTime() {
        return time;
    }

    public boolean isHandled() {
        return handled;
    }
}
