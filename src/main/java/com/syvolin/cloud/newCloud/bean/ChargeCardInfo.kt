package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep
import java.io.Serializable

/**
 * autoSkuData must itself be Serializable, or writing this object throws NotSerializableException.
 * The status and used fields are separate codes.
 */
@Keep
data class ChargeCardInfo(
        var activeTime: Long,//激活时间
        var expiredTime: Long,//过期时间
        var pw: String,//充值卡密码
        var serviceCycle: Int,//订购周期
        var serviceLoop: Int,//录像天数
        var serviceMax: Int, //包含设备数量
        var serviceType: Int, //套餐类型
        var skuId: Long,//套餐Id
        var status: Int, //状态：0:，1：使用中，2：已过期 ,3,已用完
        var used: Int, //0：未使用，1，已使用
        var serviceDay: Int,
        var autoSkuData: SkuData
) : Serializable
