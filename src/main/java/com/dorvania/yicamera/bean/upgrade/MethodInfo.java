/*
 * Holds one string parsed from a JSON reply: parseJson copies the method key from the inherited
 * json object, and optString leaves an empty string when the key is missing.
 */
package com.dorvania.yicamera.bean.upgrade;

import com.dorvania.yicamera.config.JsonConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodInfo extends JsonConfig {
    private String method;

    public MethodInfo(String configString) {
        super(configString);
    }

    public MethodInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected void parseJson() throws JSONException {
        method = json.optString("method");
    }

    public String getMethod() {
        return method;
    }
}
