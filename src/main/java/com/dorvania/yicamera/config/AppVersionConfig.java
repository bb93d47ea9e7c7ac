/*
 * Parses version data from a JSON object into a displayable latest-version message whose "&&"
 * separators become newlines; getInt and getString throw JSONException if any of the three keys is
 * missing.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionConfig extends JsonConfig {

    public String latestVersionMessage;

    public AppVersionConfig(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseJson() throws JSONException {
        int androidForceVersionCode = json.getInt("androidForceVersionCode");
        int androidLatestVersionCode = json.getInt("androidLatestVersionCode");
        latestVersionMessage = json.getString("androidLatestVersionMsg");
        latestVersionMessage = latestVersionMessage.replace("&&", "\n");
    }

}
