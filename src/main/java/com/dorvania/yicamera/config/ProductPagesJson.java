/*
 * Reads the product page links and keeps only the battery purchase page, which defaults to an
 * empty string when absent. A null object leaves the field null and the config invalid.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPagesJson extends JsonConfig {

    public String batteryBuyPage;

    public ProductPagesJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseJson() throws JSONException {
        //获取到page1地址
        String page1 = json.optString("cloudstorage_product_page_1");
        //获取到活动页地址
        String pageAll = json.optString("cloudstorage_product_activity_page");
        //获取获的电池购买地址
        batteryBuyPage = json.optString("battery_product_buy_page", "");
    }
}
