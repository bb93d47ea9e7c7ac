/*
 * Parses the ad-animation config, keeps its url, and decides whether the animation asset must be
 * downloaded again.
 */
package com.dorvania.yicamera.config;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AdAnimationJson extends JsonConfig {

    public String url;

    public AdAnimationJson(String json) {
        super(json);
    }

    public AdAnimationJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseJson() throws JSONException {
        String startTime = json.optString("startTime");
        String endTime = json.optString("endTime");
        url = json.optString("url");
    }

    /**
     * 对比两个AdAnimationJson，决定是否重新下载资源
     * @param oldJson 旧的远程配置数据
     * @param newJson 刚刚下载回来的新数据
     * @param filePath 本地图片地址
     */
    public static boolean needsRefresh(AdAnimationJson oldJson, AdAnimationJson newJson, String filePath) {
        // Refresh when the old config was valid and the new one is invalid or has a different url,
        // or when the local file is missing. An invalid old config counts as no change, so an
        // invalid old config with the file present gives false.
        boolean isUrlChanged = oldJson.valid && (!newJson.valid || (newJson.valid && !newJson.url.equals(oldJson.url)));
        boolean isFileNotExist = !new File(filePath).exists();
        return isUrlChanged || isFileNotExist;
    }
}
