/*
 * Serializable alert settings for one device, keyed by uid, with fixed defaults: flag "0", hours 8
 * to 18, pushInterval 2, mode "1", video push flag "0" and audio push flag "1". Its only logic is
 * toString, which prints the flag, hours, interval, push flags, video duration and trigger
 * interval, but leaves out uid, mode, scene and the server switch strings.
 */
package com.dorvania.yicamera.bean;

import com.dorvania.yicamera.mihome.Scene;

import java.io.Serializable;

/**
 * 设备报警属性
 */
public class AlertSwitchInfo implements Serializable {

    public String uid;
    public String flag = "0";
    public int startHour = 8;
    public int endHour = 18;
    public int pushInterval = 2;//推送间隔
    public String mode = "1";
    public String pushFlagVideo = "0";
    public String pushFlagAudio = "1";
    public int eventVideoDuration;//告警视频长度
    public int eventTriggerInterval;//告警触发时长
    public Scene scene;
    /** The push time period the server keeps ("timeperiod"). */
    public String timePeriod;
    /** Mi home scene switches and its upload setting (isUploadAlertVideo). */
    public String alertSwitch;
    public String pushSwitch;
    public String sensitivity;

    @Override
    public String toString() {
        return "AlertSwitchInfo{" +
                "mFlag='" + flag + '\'' +
                ", mStart=" + startHour +
                ", mEnd=" + endHour +
                ", pushinterval=" + pushInterval +
                ", pushFlagVideo='" + pushFlagVideo + '\'' +
                ", pushFlagAudio='" + pushFlagAudio + '\'' +
                ", eventVideoDuration='" + eventVideoDuration + '\'' +
                ", eventTriggerInterval='" + eventTriggerInterval + '\'' +
                '}';
    }
}
