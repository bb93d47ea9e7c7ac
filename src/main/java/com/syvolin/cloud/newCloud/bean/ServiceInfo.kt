/*
 * Holds one cloud-service order record and classifies it through fixed payType, serviceStatus,
 * businessType and deviceWorkMode codes. Being Serializable lets it be passed as a whole object,
 * and Comparable orders records with the latest end time first.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class ServiceInfo(
    var businessOrderCode: String,//业务订单号
    var businessType: Int,//业务类型 0 普通云业务 1AI云订阅 2Ai服务 3app插件业务 7:人脸系列;
    var businessSubType: Int,//0.表示普通AI云 1.表示人脸云 7:人脸系列: 1:AI服务1.0
    var clientChannel: Int,// 客户端与设备通信方式 1：p2p，2：阿里LA
    var createTime: Long,//创建时间，UTC时间戳 ms
    var deviceMaxCnt: Int,//当前套餐设备上限
    var deviceWorkMode: Int,// 1 全时录像 0 非全时录像
    var endTime: Long,
    var id: Long,
    var memo: String,//备注
    var orderCode: String,//服务订单号
    var payAmount: Double,//服务支付金额
    var payStatus: Int,//支付状态 0: 下单待支付 1: 支付成功 2: 支付失败
    var payType: Int,//支付方式
    var productId: Long,//所对应云属性产品
    var productName: String,//产品名称
    var serviceCycle: Int,//套餐时长/天
    var skuId: Long,
    var skuInfo: CloudBeanHolder,
    var startTime: Long,//生效时间，UTC时间戳
    var subscribeStatus: Int,
    var serviceStatus: Int,//服务状态 20:服务中
    var subtype: Int,
    var uidList: MutableList<String> = mutableListOf(),//套餐绑定的uid
    var updateTime: Long,//修改时间，UTC时间戳
    var userId: Long,
    var gradedServiceStartTime:Int,
    var afterOrderCode:String,
    var beforeOrderCode:String,
    var appPlatform:String,
) : Serializable, Comparable<ServiceInfo> {

    /**
     * True only for payType 40 or 41; 41 also counts as auto-renewing.
     */
    fun isFromApple(): Boolean {
        return payType == 40 || payType == 41
    }

    /**
     * Codes 70, 22 and 14 are a subset of the isAutoRenew codes.
     */
    fun isNotSupportManualRenew(): Boolean {
        return payType == 70 || payType == 22 || payType == 14
    }

    fun isInService(): Boolean {
        return serviceStatus == 20
    }

    /**
     * Exact complement of isInService, so any status other than 20, including unknown codes,
     * counts here.
     */
    fun isCanceledOrExpired(): Boolean {
        return serviceStatus != 20
    }

    fun isSupportAllDay(): Boolean {
        return deviceWorkMode == 1
    }

    fun isAutoRenew(): Boolean {
        return payType == 31 || payType == 41 || payType == 70 || payType == 22 || payType == 14
    }

    /**
     * Shares no code with isAutoRenew, yet a payType in neither set, such as 40, is neither.
     */
    fun isOneTime(): Boolean {
        return payType == 50 || payType == 60 || payType == 80
    }

    fun isFaceService(): Boolean {
        return businessType == 7
    }

    /**
     * Needs both fields, so businessType 7 with subtype 1 is a face service, not this.
     */
    fun isFaceCloudService(): Boolean {
        return businessType == 1 && businessSubType == 1
    }

    // 按结束时间倒序排列
    override fun compareTo(other: ServiceInfo): Int {
        // Reversed comparison: endTime 200 against 100 returns -1, so 200 sorts first; equal end
        // times return 0 and leave their order to the sort.
        return if (endTime < other.endTime) {
            1
        } else if (endTime > other.endTime) {
            -1
        } else {
            0
        }
    }
}
