/*
 * Holds one scene as getSceneList builds it and editScene sends it, with its alarm options stored
 * as string values inside the setting object. getAlarmSettings reads those values into an
 * AlarmSettings, and setAlarmSettings writes them back.
 */
package com.dorvania.yicamera.mihome;

import android.text.TextUtils;

import java.io.Serializable;

public class Scene implements Serializable{
    public String userId;
    public String sceneId;
    public String name;
    public String identify;
    public SettingJSONObject setting;
    public AuthedJSONArray authed;

    /**
     * Reads the fields in order and stops at the first parse failure, so later fields keep their
     * defaults. E.g. enable_alarm 1 with alarm_start_hour missing gives enableAlarm 1, both hours
     * 0 and uploadAlertVideo "1". A non-numeric minute also ends the read before the fields after
     * it.
     */
    public AlarmSettings getAlarmSettings(){
        AlarmSettings settings=new AlarmSettings();
        try {
            if (setting != null) {
                settings.enableAlarm = setting.optInt("enable_alarm");
                settings.alarmStartHour = Integer.parseInt(setting.optString("alarm_start_hour"));
                int minute= Integer.parseInt(setting.optString("alarm_start_min"));
                settings.alarmEndHour = Integer.parseInt(setting.optString("alarm_end_hour"));
                minute = Integer.parseInt(setting.optString("alarm_end_min"));
                settings.uploadAlertVideo = setting.optString("isUploadAlertVideo");
                setting.optString("router_deviceid");
            }
        }catch (Exception ex){}
        return settings;
    }

    public void setAlarmSettings(String enableAlarm, String uploadAlertVideo, String alarmStartHour, String alarmStartMin, String alarmEndHour, String alarmEndMin){
        try {
            if(setting==null){
                setting = new SettingJSONObject();
            }
            // Only enable_alarm is always written; an empty value for any other argument leaves
            // the stored value as it was.
            setting.put("enable_alarm", enableAlarm);
            if(!TextUtils.isEmpty(uploadAlertVideo)){
                setting.put("isUploadAlertVideo",uploadAlertVideo);
            }
            if(!TextUtils.isEmpty(alarmStartHour)){
                setting.put("alarm_start_hour", alarmStartHour);
            }
            if(!TextUtils.isEmpty(alarmStartMin)){
                setting.put("alarm_start_min", alarmStartMin);
            }
            if(!TextUtils.isEmpty(alarmEndHour)){
                setting.put("alarm_end_hour", alarmEndHour);
            }
            if(!TextUtils.isEmpty(alarmEndMin)){
                setting.put("alarm_end_min", alarmEndMin);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
