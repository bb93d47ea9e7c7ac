/*
 * Holds a parsed device-type reply: parseJson copies method and dev_type from the inherited json
 * object, with optString giving an empty string and optInt giving -1 when a key is missing, and
 * the two getters return them.
 */
package com.dorvania.yicamera.bean.upgrade;

import com.dorvania.yicamera.config.JsonConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class DevTypeInfo extends JsonConfig {
    private String method;
    private int devType;

    public DevTypeInfo(String configString) {
        super(configString);
    }

    public DevTypeInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected void parseJson() throws JSONException {
        method = json.optString("method");
        devType = json.optInt("dev_type", -1);
    }

    public int getDevType() {
        return devType;
    }

    public String getMethod() {
        return method;
    }
}
