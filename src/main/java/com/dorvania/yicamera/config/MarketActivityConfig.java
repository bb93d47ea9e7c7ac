/*
 * Parses market-activity fields from JSON with optString, which returns an empty string for an
 * absent key rather than throwing a JSONException.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketActivityConfig extends JsonConfig{

    public MarketActivityConfig(JSONObject json) {
        super(json);
    }
    @Override
    protected void parseJson() throws JSONException {
        String iconURL = json.optString("market_activities_icon");
        String lotteryURL = json.optString("market_activities_lottery_address");
        String flag = json.optString("market_activities_flag");
    }
}
