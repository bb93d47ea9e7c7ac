/*
 * Parses the cloud-storage promo images into parallel url and index lists, forwards the price link
 * to ConfigStore, and decides when the images must be downloaded again.
 */
package com.dorvania.yicamera.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStorageJson extends JsonConfig {

    public List<String> imageUrls;
    public List<Integer> indexes;

    public CloudStorageJson(String json) {
        super(json);
    }

    public CloudStorageJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseJson() throws JSONException {
        // A missing "images" array is null here, so the loop throws and valid becomes false. The
        // price link is then not forwarded either, because that call comes after the loop.
        JSONArray imagesJson = json.optJSONArray("images");
        indexes = new ArrayList<>();
        imageUrls = new ArrayList<>();
        for (int i = 0; i < imagesJson.length(); i++) {
            JSONObject imageJson = imagesJson.optJSONObject(i);
            int index = imageJson.optInt("index");
            String url = imageJson.optString("url");

            // imageUrls and indexes stay the same length, and entry i of one list matches entry i
            // of the other.
            imageUrls.add(url);
            indexes.add(index);
        }

        ConfigStore.setCloudStorageInternationalPrice(json.optString("price_link"));
    }

    /**
     * Compares urls in order and ignores indexes. An invalid config on either side never matches,
     * so two invalid configs do not count as the same.
     */
    public boolean isSameImages(CloudStorageJson other) {
        if (other == null || imageUrls == null || !valid || !other.valid || imageUrls.size() != other.imageUrls.size()) {
            return false;
        }

        boolean result = true;
        for (int i = 0; i < imageUrls.size(); i++) {
            if (!imageUrls.get(i).equals(other.imageUrls.get(i))) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * 对比两个CloudStorageJson，决定是否重新下载资源
     * @param oldJson 旧的远程配置数据
     * @param newJson 刚刚下载回来的新数据
     * @param filePath 本地图片地址
     */
    public static boolean shouldRedownload(CloudStorageJson oldJson, CloudStorageJson newJson, String filePath) {
        // Redownload when the old config was valid and the new one is invalid or has different
        // urls, or when the file is missing. For example, old urls [a,b] and new urls [a,c] give
        // true.
        boolean isUrlChanged = oldJson.valid && ((!newJson.valid || (newJson.valid && !newJson.isSameImages(oldJson))));
        boolean isFileNotExist = !new File(filePath).exists();

        return isUrlChanged || isFileNotExist;
    }
}
