/*
 * Holds a parsed upgrade-progress reply: parseJson reads update_process as an int, with -1 when it
 * is absent or not numeric, and version as a string, empty when absent; the getters return both
 * values unchanged.
 */
package com.dorvania.yicamera.bean.upgrade;

import com.dorvania.yicamera.config.JsonConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProgressInfo extends JsonConfig {
    private int updateProcess;
    private String version;

    public UpdateProgressInfo(String configString) {
        super(configString);
    }

    public UpdateProgressInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected void parseJson() throws JSONException {
        json.optString("method");
        updateProcess = json.optInt("update_process", -1);
        version = json.optString("version");
    }

    public int getUpdateProcess() {
        return updateProcess;
    }

    public String getVersion() {
        return version;
    }
}
