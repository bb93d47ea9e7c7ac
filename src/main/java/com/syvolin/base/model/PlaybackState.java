package com.syvolin.base.model;

/**
 * name starts empty and id starts as the string "0", so neither getter returns null until a setter
 * is given null. enabled is fixed at construction and has no setter. As a DetectWarnEvent, name is
 * the camera's uid, id the alert's sub type and enabled whether it was already handled.
 */
public class PlaybackState implements com.syvolin.base.event.DetectWarnEvent {

    private long time = 00;
    private String name = "";
    private String id = "0";
    private boolean enabled;

    public PlaybackState(boolean enabled) {
        this.enabled = enabled;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id=id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDeviceUid() { return name; }

    public String getSubType() { return id; }

    public boolean isHandled() { return enabled; }
}
