/*
 * Builds a map holding only the Japanese string. After construction the map is never null:
 * parseJson fills it, and onParseError installs an empty map if parsing throws.
 */
package com.dorvania.yicamera.config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedStringsJson extends JsonConfig {

    public Map<String, String> localizedMap;

    public LocalizedStringsJson(String json) {
        super(json);
    }

    public LocalizedStringsJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void onParseError() {
        super.onParseError();
        localizedMap = new HashMap<>();
    }

    @Override
    protected void parseJson() throws JSONException {
        localizedMap = new HashMap<>();
        // optString returns an empty string when "ja-JP" is absent, so the key is always present
        // after a successful parse.
        String japanese = json.optString("ja-JP");
        localizedMap.put("ja-JP", japanese);
    }
}
