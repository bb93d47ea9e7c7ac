/*
 * Parses an "ads" array into AdItem entries, each keeping only its position and image url, and
 * looks one up by position. Parsing runs inside the JsonConfig constructor, which sets ads there.
 * The field has no initializer, so that value is not overwritten afterwards.
 */
package com.dorvania.yicamera.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsJson extends JsonConfig {

    public List<AdItem> ads;

    public AdsJson(String json) {
        super(json);
    }

    public AdsJson(JSONObject json) {
        super(json);
    }

    /**
     * Leaves ads as an empty list after any parse failure, so after construction callers can read
     * it without a null check.
     */
    @Override
    protected void onParseError() {
        super.onParseError();
        ads = new ArrayList<>();
    }

    @Override
    protected void parseJson() throws JSONException {
        // A missing "ads" key makes optJSONArray return null, so length() throws. The base
        // constructor then sets valid to false, and onParseError replaces the partial list.
        ads = new ArrayList<>();
        JSONArray jsonArray = json.optJSONArray("ads");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject itemJson = jsonArray.optJSONObject(i);
            int position = itemJson.optInt("position", 0);
            int id = itemJson.optInt("id", 0);
            int type = itemJson.optInt("type", 0);
            String adsUrl = itemJson.optString("adsUrl");
            String imgUrl = itemJson.optString("imgUrl");
            String startDate = itemJson.optString("startDate");
            String expireDate = itemJson.optString("expireDate");

            AdItem ad = new AdItem(position, id, type, adsUrl, imgUrl, startDate, expireDate);
            ads.add(ad);
        }
    }

    /**
     * Returns the first item whose position matches, or null when the list is empty or no item
     * matches.
     */
    public AdItem findAdByPosition(int position) {
        if (ads == null || ads.size() == 0) return null;

        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).getPosition() == position) {
                return ads.get(i);
            }
        }

        return null;
    }

    public class AdItem {
        private int position;
        private String imgUrl;

        public AdItem(int position, int id, int type, String adsUrl, String imgUrl, String startDate, String expireDate) {
            this.position = position;
            this.imgUrl = imgUrl;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public int getPosition() {
            return position;
        }
    }

}
