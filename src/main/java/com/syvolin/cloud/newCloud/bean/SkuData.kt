/*
 * Describes one purchasable package option with price, discount and service-length fields, and is
 * Serializable so it can be passed as a whole object.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class SkuData(
    var discount: Int,
    var discountRete: Double,
    var expiredTime: Int,//购买链接的过期时间,-1表示不过期,若设备对应的套餐在购买链接有效时间之前过期，在使用购买链接时则获取不到正确的skuId。设备对应的套餐过期前一天用户通过app，或者点击购买时，优先刷新skuId;
    var id: Int,
    var price: Int,
    var serviceCycle: Int,
    var serviceDay: Int,
    var serviceLoop: Int,
    var serviceMax: Int,
    var serviceType: Int,
    var subscribeType: Int,
) : Serializable
