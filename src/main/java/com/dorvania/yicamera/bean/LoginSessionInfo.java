/*
 * Holds one login session read from a JSON object, with a derived session key, and supplies a
 * comparator that orders sessions by login time.
 */
package com.dorvania.yicamera.bean;

import java.util.Comparator;

import org.json.JSONObject;

public class LoginSessionInfo {
    public String devType;
    public String devName;
    public String devOSVersion;
    public String loginIp;
    public String devId;
    public long loginTime;
    public int status;
    public boolean enabled;
    public String note = "";
    public int sessionState = 0;

    public String userId;
    public String sessionKey;

    /**
     * Missing keys yield "" for strings, 0 for numbers and false for booleans. The status field is
     * read from the "enabled" key, and the enabled field from "isMobile".
     */
    public void parseJson(JSONObject jsonObject) {
        this.userId = jsonObject.optString("userId");
        this.devName = jsonObject.optString("devName");
        this.devType = jsonObject.optString("devType");
        this.devOSVersion = jsonObject.optString("devOSVersion");
        this.loginTime = jsonObject.optLong("loginTime");
        this.loginIp = jsonObject.optString("loginIp");
        this.status = jsonObject.optInt("enabled");
        // Built from the two fields read above. An empty object gives "_0", and userId "u1" with
        // loginTime 42 gives "u1_42".
        this.sessionKey = this.userId + "_" + this.loginTime;
        this.devId = jsonObject.optString("devId");
        enabled = jsonObject.optBoolean("isMobile");
    }

    /**
     * Ascending order: the earlier loginTime sorts first.
     */
    public static class LoginTimeComparator implements Comparator<LoginSessionInfo> {
        public int compare(LoginSessionInfo lhs, LoginSessionInfo rhs) {
            if (lhs.loginTime > rhs.loginTime) {
                return 1;
            }
            if (lhs.loginTime == rhs.loginTime) {
                return 0;
            }
            return -1;
        }
    }
}
