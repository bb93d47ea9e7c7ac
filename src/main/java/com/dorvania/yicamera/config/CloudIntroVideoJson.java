/*
 * Reads the English cloud-storage intro video url. getString throws when the key is absent, which
 * leaves the config invalid and introVideoUrl null.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudIntroVideoJson extends JsonConfig {

    private String introVideoUrl;

    public CloudIntroVideoJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseJson() throws JSONException {
        introVideoUrl = json.getString("cloud_intro_video_en-US");
    }

    public String getIntroVideoUrl() {
        return introVideoUrl;
    }
}
