package com.dorvania.yicamera.bean;

/**
 * One row of the traffic table: the data a user's device used on one day (time is the day's
 * start in milliseconds), over Wi-Fi (isWifi 1) or mobile data (0). id is the row key.
 */
public class TrafficInfo {
    public String id;
    public String uid;
    public String did;
    public long time;
    public double megabytes;
    public int isWifi;
}
