/*
 * Reads the gift-pack title, subtitle and flag strings. With a null object optString throws, and
 * the config is marked invalid.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftPackJson extends JsonConfig {

    public GiftPackJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseJson() throws JSONException {
        String giftpackTitle = json.optString("giftpackTitle");
        String giftpackSubTitle = json.optString("giftpackSubTitle");
        String giftpackFlag = json.optString("giftpackFlag");

    }
}
