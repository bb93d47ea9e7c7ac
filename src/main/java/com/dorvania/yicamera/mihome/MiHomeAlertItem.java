package com.dorvania.yicamera.mihome;

/**
 * One event record of the remote device-data store: who and which device, its type and key, the
 * time in seconds, the picture and video links with their expiry, and the values of its "value"
 * array. alertType is 2 for an event with a video, 1 otherwise.
 */
public class MiHomeAlertItem {
    public String uid;
    public String did;
    public String type;
    public String key;
    public long time;
    public String videoUrl;
    public long videoExpireTime;
    public String imageUrl;
    public long imageExpireTime;
    public int alertType;
    public String firstValue;
    public String thirdValue;
    public String fourthValue;
    public String fifthValue;
    /** The event's video key, source and event type; the device-data list does not carry them. */
    public String videoKey;
    public String source;
    public int eventType;
}
