/*
 * Holds the router backup settings, read from and written to the "router_backup" object inside an
 * app parameter JSON.
 */
package com.dorvania.yicamera.bean;

import org.json.JSONObject;

public class RouterBackupConfig {

    public int enable = 0;
    public int resolution = 0;
    public int backupPeriod = 1;
    public int userPath = 0;

    public void load(JSONObject appParamJson) {
        JSONObject jsonObject = appParamJson.optJSONObject("router_backup");
        // Without a "router_backup" object the current values stay. Otherwise each missing key
        // falls back to its default, so a missing "backup_period" sets backupPeriod to 1.
        if (jsonObject != null) {
            this.enable = jsonObject.optInt("enable", 0);
            this.resolution = jsonObject.optInt("resolution", 0);
            this.backupPeriod = jsonObject.optInt("backup_period", 1);
            this.userPath = jsonObject.optInt("user_path", 0);
        }

    }

    /** Writes the values back under "router_backup" with the keys load reads. */
    public void save(JSONObject appParamJson) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("enable", enable);
            jsonObject.put("resolution", resolution);
            jsonObject.put("backup_period", backupPeriod);
            jsonObject.put("user_path", userPath);
            // This replaces any existing "router_backup" object with one holding only these four
            // keys; a failure is only printed.
            appParamJson.put("router_backup", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
