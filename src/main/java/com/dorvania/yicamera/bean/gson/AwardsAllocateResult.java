/*
 * Holds one award allotted to a user: the activity and award it came from, type and subtype codes,
 * count, lifecycle times, state and delivery details. compareTo sorts results newest createTime
 * first, and toString prints every field.
 */
package com.dorvania.yicamera.bean.gson;

public class AwardsAllocateResult implements Comparable<AwardsAllocateResult> {
    public static final int AWARD_TYPE_OBJECT = 1;
    public static final int AWARD_TYPE_VIRTUAL = 2;

    /**
     * These are read from awardSubType, not awardType: the value 2 means AWARD_TYPE_VIRTUAL in one
     * field and AWARD_SUBTYPE_SERVICE_CODE in the other.
     */
    public static final int AWARD_SUBTYPE_SERVICE_CODE = 2;
    public static final int AWARD_SUBTYPE_COUPON = 4; // 优惠券

    public String id;
    public String actId;
    public int enabled;

    //奖励信息
    public String awardId;
    public String awardName;
    public int awardType;//1 == 实物; 2 = 虚拟奖品
    public int awardSubType;
    public long createTime;
    public long updateTime;
    public long expireTime;

    public int awardCount;
    public String awardReferId;

    public String userId;
    public int state;
    public String deliveryName;
    public String deliveryAddress;//收货地址
    public long deliveryTime;
    public String deliveryMobile;

    @Override
    public String toString() {

        return "AwardsAllocateResult{" +
                "id='" + id + '\'' +
                ", actId='" + actId + '\'' +
                ", enabled=" + enabled +
                ", awardId='" + awardId + '\'' +
                ", awardName='" + awardName + '\'' +
                ", awardType=" + awardType +
                ", awardSubType=" + awardSubType +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", expireTime=" + expireTime +
                ", awardCount=" + awardCount +
                ", awardReferId='" + awardReferId + '\'' +
                ", userId='" + userId + '\'' +
                ", state=" + state +
                ", deliveryName='" + deliveryName + '\'' +
                ", deliveryAddress='" + deliveryAddress + '\'' +
                ", deliveryTime=" + deliveryTime +
                ", deliveryMobile='" + deliveryMobile + '\'' +
                '}';
    }

    @Override
    public int compareTo(AwardsAllocateResult allocateResult) {
        if (createTime > allocateResult.createTime) {
            return -1;
        } else if (createTime < allocateResult.createTime) {
            return 1;
        } else {
            return 0;
        }
    }
}
