/*
 * Holds a scene's alarm on/off value, start and end hours and video-upload flag, as Scene reads
 * them from its settings.
 */
package com.dorvania.yicamera.mihome;

public class AlarmSettings {
    public int enableAlarm = 0;
    public int alarmStartHour = 0;
    public int alarmEndHour = 0;
    public String uploadAlertVideo = "1";
}
