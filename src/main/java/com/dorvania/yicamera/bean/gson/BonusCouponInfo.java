/*
 * Gson target for bonus coupon data, mapping snake_case JSON keys onto camelCase fields.
 */
package com.dorvania.yicamera.bean.gson;

import com.google.gson.annotations.SerializedName;

public class BonusCouponInfo {

    /**
     * With no SerializedName, Gson reads this from the key subtype.
     */
    public int subtype;

    @SerializedName("coupon_type")
    public int couponType;

    @SerializedName("product_price")
    public int productPrice;

    @SerializedName("service_time")
    public int serviceTime;

    @SerializedName("coupon_discount")
    public int couponDiscount;

}
