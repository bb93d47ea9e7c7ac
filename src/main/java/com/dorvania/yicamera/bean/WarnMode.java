package com.dorvania.yicamera.bean;

import java.io.Serializable;

/**
 * The newest warning of a device: which device, what kind (the alert sub type) and when, in
 * milliseconds. Passed to DeviceWarningFragment as a Serializable argument.
 */
public class WarnMode implements Serializable {
    public String uid;
    public int subType;
    public long time;

    public WarnMode(String uid, int subType, long time) {
        this.uid = uid;
        this.subType = subType;
        this.time = time;
    }

    @Override
    public String toString() {
        return "WarnMode{uid='" + uid + "', subType=" + subType + ", time=" + time + "}";
    }
}
