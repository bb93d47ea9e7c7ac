/*
 * Holds one user coupon as public, mutable fields that can be printed through toString and sorted
 * by last modification time, then by creation time. Implementing Serializable lets a whole coupon
 * be written at once. isAvailable starts true, while every other flag starts false.
 */
package com.syvolin.cloud.newCloud.bean;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class UserCouponInfo implements Comparable<UserCouponInfo>, Serializable {

    public String CouponCode;
    //产品ID
    public int skuId;

    //产品组ID
    public int skuGroupId;

    //优惠券类型
    public int couponType;

    //云产品子类型，区分循环云和时长云
    public int cloudProductSubtype;
    public int cloudServiceTime;

    //时间类型包月，包年，单位为天
    public int couponTime;

    //设备数量
    public int maxDeviceCount;

    public long createTime;
    //过期时间
    public long expiredTime;

    public boolean isUsed;

    public boolean isExpired;

    //是否是全天云(24小时)
    public boolean isSupportAllDay;

    public boolean isSelect;

    public double couponDiscount;

    public long lastModifiedDate;
    public int status;

    public boolean isAvailable = true;

    public UserCouponInfo() {
    }

    /**
     * Sets only skuGroupId; every other field keeps its default.
     */
    public UserCouponInfo(int skuGroupId) {
        this.skuGroupId = skuGroupId;
    }

    @Override
    public String toString() {
        return "UserCouponInfo{" +
                "CouponCode='" + CouponCode + '\'' +
                ", skuId=" + skuId +
                ", skuGroupId=" + skuGroupId +
                ", couponType=" + couponType +
                ", cloudProductSubtype=" + cloudProductSubtype +
                ", cloudServiceTime=" + cloudServiceTime +
                ", couponTime=" + couponTime +
                ", maxDeviceCount=" + maxDeviceCount +
                ", createTime=" + createTime +
                ", expiredTime=" + expiredTime +
                ", isUsed=" + isUsed +
                ", isExpired=" + isExpired +
                ", isSupportAllDay=" + isSupportAllDay +
                ", isSelect=" + isSelect +
                ", couponDiscount=" + couponDiscount +
                ", lastModifiedDate=" + lastModifiedDate +
                ", status=" + status +
                ", isAvailable=" + isAvailable +
                '}';
    }

    @Override
    public int compareTo(UserCouponInfo o) {
        // A null argument compares as equal instead of throwing.
        if (o == null) return 0;

        // Sorts in ascending order: the older lastModifiedDate comes first, and ties fall back to
        // createTime, also ascending. For example, dates 5 and 5 with createTime 2 and 9 give -1,
        // so the coupon created at 2 sorts first.
        if (lastModifiedDate > o.lastModifiedDate) {
            return 1;
        } else if (lastModifiedDate < o.lastModifiedDate) {
            return -1;
        } else {
            if (createTime < o.createTime) {
                return -1;
            } else if (createTime > o.createTime) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
