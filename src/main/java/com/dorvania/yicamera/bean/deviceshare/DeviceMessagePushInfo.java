/*
 * Serializable holder for a pushed device message's uid, event type and type, with a getter and
 * setter for each of those three and a toString that joins all four fields into one line.
 */
package com.dorvania.yicamera.bean.deviceshare;

import java.io.Serializable;

public class DeviceMessagePushInfo  implements Serializable {
    private String userId;
    private String uid;
    private String eventType;
    private String type;

    public DeviceMessagePushInfo()
    {

    }

    public String getEventType() {
        return eventType;
    }

    public String getType() {
        return type;
    }


    public String getUid() {
        return uid;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setType(String type) {
        this.type = type;
    }


    public void setUid(String uid) {
        this.uid = uid;
    }
    @Override
    public String toString() {
        return "userid="+userId+" uid="+uid+" eventtype="+eventType+" type="+type;
    }
}
