/*
 * Builds one device's server-side settings from a JSON reply. It reads the top-level identifiers,
 * then an "appParam" object that feeds the people statistics, router backup, video record length
 * and power on and off schedule parsers. The uid is always set, but every other field is filled
 * only when the JSON is non-null.
 */
package com.dorvania.yicamera.bean;

import org.json.JSONObject;

public class ServerDeviceInfo {

    public String uid;
    public String deviceId;
    public String timezone;
    public String language;
    public ServerDeviceInfoPeopleStatistics peopleStatistics;
    public RouterBackupConfig routerBackup;
    public VideoRecordConfig videoRecord;
    public ServerDeviceInfoPowerSchedule powerOnSchedule;
    public ServerDeviceInfoPowerSchedule powerOffSchedule;
    public JSONObject appParam;

    public void load(String deviceUid, JSONObject jsonObject) {
        this.uid = deviceUid;
        if (jsonObject != null) {
            this.deviceId = jsonObject.optString("did");
            this.timezone = jsonObject.optString("timezone");
            this.language = jsonObject.optString("language");
            // The sub-objects are recreated on every load, so values from an earlier load never
            // carry over.
            this.peopleStatistics = new ServerDeviceInfoPeopleStatistics();
            this.routerBackup = new RouterBackupConfig();
            this.powerOnSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_on");
            this.powerOffSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_off");
            videoRecord = new VideoRecordConfig();
            // A missing appParam becomes an empty object, so the parsers below still run and set
            // their defaults. The same object stays in the appParam field.
            appParam = jsonObject.optJSONObject("appParam");
            if (appParam == null) {
                appParam = new JSONObject();
            }
            peopleStatistics.parseFromJson(appParam);
            routerBackup.load(appParam);
            videoRecord.load(appParam);
            JSONObject powerObject = appParam.optJSONObject("schedule_power");
            // The schedules keep their createDefault values unless "schedule_power" exists; the
            // inner objects passed on may still be null.
            if (powerObject != null) {
                JSONObject power_on = powerObject.optJSONObject("schedule_power_on");
                JSONObject power_off = powerObject.optJSONObject("schedule_power_off");
                powerOnSchedule.parseFromJson(power_on, this);
                powerOffSchedule.parseFromJson(power_off, this);

            }
        }
    }

}
