/*
 * Reads the gesture video urls for English and simplified Chinese. All four locale keys must be
 * present, because getString throws on any missing key and the config becomes invalid.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class GestureVideoJson extends JsonConfig {
    public String gestureVideoZhCnUrl;
    public String gestureVideoEnUrl;

    public GestureVideoJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseJson() throws JSONException {
        json.getString("gesture_video_ko-KR");
        gestureVideoEnUrl = json.getString("gesture_video_en-US");
        json.getString("gesture_video_zh-TW");
        gestureVideoZhCnUrl = json.getString("gesture_video_zh-CN");
    }
}
