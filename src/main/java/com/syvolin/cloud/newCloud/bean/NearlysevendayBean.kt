/*
 * Holds a cloud storage subscription status read from the JSON keys given in the SerializedName
 * annotations, and can be passed around as Serializable. Every field is read-only, and within this
 * class the private tip texts and new-user flag are used only by equals, hashCode and toString.
 * Equality and hashing both cover all eleven fields in the same order, so two instances that
 * compare equal also hash the same.
 */
package com.syvolin.cloud.newCloud.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class NearlysevendayBean : Serializable {
    @SerializedName("addSevenEndTime")
    val addSevenEndTime: Long = 0 //赠送7天的结束时间

    @SerializedName("directBroadcastTips")
    private val directBroadcastTips: String? = null

    /**
     * The JSON key is autoRenewal while the Kotlin name has an is prefix, and toString prints the
     * JSON key.
     */
    @SerializedName("autoRenewal")
    val isAutoRenewal = false //是否自动续费

    @SerializedName("indexTips")
    private val indexTips: String? = null

    @SerializedName("orderCode")
    val orderCode: String? = null

    /**
     * The key is the all-lowercase isoverdue, so a rename of this property must keep the
     * annotation.
     */
    @SerializedName("isoverdue")
    val isOverdue = false //true:已失效，false:正常

    @SerializedName("endTime")
    val endTime: Long = 0

    @SerializedName("cloudStorageTips")
    private val cloudStorageTips: String? = null

    @SerializedName("skuId")
    val skuId: Long = 0

    @SerializedName("buttonTips")
    private val buttonTips: String? = null

    @SerializedName("newUserFlag")
    private val newUserFlag = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NearlysevendayBean) return false
        if (addSevenEndTime != other.addSevenEndTime) return false
        if (directBroadcastTips != other.directBroadcastTips) return false
        if (isAutoRenewal != other.isAutoRenewal) return false
        if (indexTips != other.indexTips) return false
        if (orderCode != other.orderCode) return false
        if (isOverdue != other.isOverdue) return false
        if (endTime != other.endTime) return false
        if (cloudStorageTips != other.cloudStorageTips) return false
        if (skuId != other.skuId) return false
        if (buttonTips != other.buttonTips) return false
        return newUserFlag == other.newUserFlag
    }

    override fun hashCode(): Int {
        var result = addSevenEndTime.hashCode()
        // Nullable strings go through Kotlin's Any?.hashCode, which gives 0 for null, so a missing
        // tip adds only the multiply by 31.
        result = 31 * result + directBroadcastTips.hashCode()
        result = 31 * result + (if (isAutoRenewal) 1 else 0)
        result = 31 * result + indexTips.hashCode()
        result = 31 * result + orderCode.hashCode()
        result = 31 * result + (if (isOverdue) 1 else 0)
        result = 31 * result + endTime.hashCode()
        result = 31 * result + cloudStorageTips.hashCode()
        result = 31 * result + skuId.hashCode()
        result = 31 * result + buttonTips.hashCode()
        // The Int flag is added directly as its own hash.
        result = 31 * result + newUserFlag
        return result
    }

    override fun toString(): String {
        return "NearlysevendayBean(addSevenEndTimee=$addSevenEndTime, directBroadcastTips=$directBroadcastTips, autoRenewal=$isAutoRenewal, indexTips=$indexTips, orderCode=$orderCode, isoverdue=$isOverdue, endTime=$endTime, cloudStorageTips=$cloudStorageTips, skuId=$skuId, buttonTips=$buttonTips, newUserFlag=$newUserFlag)"
    }
}
