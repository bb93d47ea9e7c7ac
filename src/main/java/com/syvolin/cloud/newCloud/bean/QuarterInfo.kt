/*
 * Holds whether a service shows a split screen, along with the server's skuName, read from the
 * SerializedName keys. Equality needs both fields to match, and hashCode starts from 1 or 0 for
 * the flag, then multiplies by 31 and adds skuName's hash.
 */
package com.syvolin.cloud.newCloud.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class QuarterInfo(
    @SerializedName("quarterScreenFlag")
    var quarterScreenFlag: Boolean, //true 分屏  false否
    @SerializedName("skuName")
    private val skuName: String //服务器返回的skuName
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuarterInfo) return false
        if (quarterScreenFlag != other.quarterScreenFlag) return false
        if (skuName != other.skuName) return false
        return true
    }

    override fun hashCode(): Int {
        var result = if (quarterScreenFlag) 1 else 0
        result = 31 * result + skuName.hashCode()
        return result
    }

    override fun toString(): String {
        return "QuarterInfo(enabled=$quarterScreenFlag, skuName=$skuName)"
    }
}
