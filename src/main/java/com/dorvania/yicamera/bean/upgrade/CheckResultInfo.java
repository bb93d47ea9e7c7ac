/*
 * Holds a parsed upgrade-check reply: parseJson reads check_result from the inherited json object
 * into checkResult, with -1 when the key is absent or not numeric, and getCheckResult returns it.
 */
package com.dorvania.yicamera.bean.upgrade;

import com.dorvania.yicamera.config.JsonConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckResultInfo extends JsonConfig {
    private int checkResult;

    public CheckResultInfo(String configString) {
        super(configString);
    }

    public CheckResultInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected void parseJson() throws JSONException {
        json.optString("method");
        checkResult = json.optInt("check_result", -1);
    }

    public int getCheckResult() {
        return checkResult;
    }
}
