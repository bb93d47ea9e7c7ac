/*
 * Serializable description of one cloud storage plan: product ids, service time, prices and
 * discount, currency and device limit. Its natural order uses serviceTime alone.
 */
package com.dorvania.yicamera.bean;

import java.io.Serializable;

public class CloudStorageInfo implements Serializable, Comparable<CloudStorageInfo> {
    public int productId;
    public int productType;
    public int productSubtype;
    public int serviceTime;
    public double productPrice;
    public double discountPrice;
    public double discountRate;
    public int coupon;
    public int sku;
    public int maxDeviceCount;
    public String currency;
    public boolean isDiscount;
    public boolean isSupportAllDay;

    /**
     * Sorts by serviceTime, ascending: 30 against 365 returns -1, so shorter plans come first.
     * Equal service times compare as 0 whatever the price, and any instance compares greater than
     * null.
     */
    @Override
    public int compareTo(CloudStorageInfo another) {
        if(another == null){
            return 1;
        }
        if (this.serviceTime < another.serviceTime) {
            return -1;
        } else if (this.serviceTime > another.serviceTime) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "CloudStorageInfo{" +
                "productId=" + productId +
                ", productType=" + productType +
                ", productSubtype=" + productSubtype +
                ", serviceTime=" + serviceTime +
                ", productPrice=" + productPrice +
                ", discountPrice=" + discountPrice +
                ", discountRate=" + discountRate +
                ", coupon=" + coupon +
                ", sku=" + sku +
                ", maxDeviceCount=" + maxDeviceCount +
                ", currency='" + currency + '\'' +
                ", isDiscount=" + isDiscount +
                ", isSupportAllDay=" + isSupportAllDay +
                '}';
    }
}
