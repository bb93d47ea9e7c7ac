/*
 * Holds help video urls for the English, Korean, traditional Chinese and simplified Chinese
 * locales, each exposed by its own getter.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpVideoJson extends JsonConfig {
    private String helpVideoZhTwUrl;
    private String helpVideoZhCnUrl;
    private String helpVideoEnUrl;
    private String helpVideoKoUrl;

    public HelpVideoJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseJson() throws JSONException {
        // Keys are read in this order and getString throws on the first missing key. Fields read
        // before that keep their values, the rest stay null, and valid becomes false.
        helpVideoEnUrl = json.getString("help_video_en-US");
        helpVideoKoUrl = json.getString("help_video_ko-KR");
        helpVideoZhTwUrl = json.getString("help_video_zh-TW");
        helpVideoZhCnUrl = json.getString("help_video_zh-CN");
    }

    public String getEnglishUrl() {
        return helpVideoEnUrl;
    }

    public String getKoreanUrl() {
        return helpVideoKoUrl;
    }

    public String getChineseSimplifiedUrl() {
        return helpVideoZhCnUrl;
    }

    public String getChineseTraditionalUrl() {
        return helpVideoZhTwUrl;
    }
}
