/*
 * Models one device's cloud-service order and turns its numeric codes into yes/no checks by
 * comparing fields against fixed values; the OrderInfo2 overrides expose end time, order code,
 * service state and bind state. Only shouldActive reads outside state, asking the CloudManager
 * singleton for the free-cloud record with the same devUid.
 */
package com.syvolin.cloud.newCloud.bean

import android.text.TextUtils
import androidx.annotation.Keep
import com.syvolin.base.bean.OrderInfo2
import com.syvolin.cloud.newCloud.download.CloudManager
import java.io.Serializable

@Keep
data class DeviceCloudInfo(var businessOrderCode: String, var businessType: Int, var businessSubType: Int, //子业务，人脸识别时为0：任意人脸 1：陌生人脸
    var cssFlag: Int, var desc: String, var devUid: String, var deviceMaxCnt: Int,
    var deviceWorkMode: Int, //1：全开    4：无智能侦测；5：普通智能侦测
    var endTime: Long, var id: Long,var orderCode: String, var payAmount: Double, var payStatus: Int, //1001未支付，1002已支付
    var payType: Int,
    var productId: Long, var productName: String, var serviceCycle: Int, //服务周期（单位为秒，仅服务时长型产品有该值）
    var skuId: Long, var startTime: Long,
    var serviceStatus: Int, //该业务实例状态 10：待服务 20：服务中 30：服务结束 40：取消待生效 50：已下架 60：已购买，但未服务
    var subtype: Int, //具体含义请看XY_BUSINESS_CODE，目前有263;264；265
    var userId: Long,
    var cssMode: Int, //0 时开启侦测
    var sumVideoDuration: Long, //1009:总时长，单位秒
    var todayVideoDuration: Long, var videoFlag: Int, //套餐是否有视频功能，videoFlag=1/0 有视频/无视频
    var state: Int, //绑定状态：1 为已绑定
    var willExpireDays: Int, //1009:多少天之内过期的套餐
    var maxVideoActiveDays: Int = 30 //后台返回的最大视频天数，默认30天
    ):OrderInfo2, Serializable {

    override fun isInService() : Boolean{
        return serviceStatus == 20
    }

    fun shouldActive(): Boolean {
        // Ignores this record's own fields and returns false when CloudManager has no free-cloud
        // info for devUid.
        return CloudManager.getInstance().getFreeCloudInfo(devUid)?.shouldActive() ?:false
    }

    fun isFromApple(): Boolean {
        return payType == 40 || payType == 41
    }

    fun isFreeService(): Boolean {
        return payType == 60 || payType == 50 || payType == 80
    }
    /**
     * payType 41 is also counted by isFromApple, so one order can be both Apple-paid and
     * auto-renewing.
     */
    fun isAutoRenew(): Boolean {
        return payType == 31 || payType == 41 || payType == 70 || payType == 22 || payType == 14
    }


    override fun endTime(): Long = endTime

    override fun businessOrderCode(): String = businessOrderCode

    override fun hasBind(): Boolean = state == 1

    fun isSupportAllDay(): Boolean = deviceWorkMode == 1

    fun isFaceService(): Boolean {
        // Type 7 qualifies on its own, but type 1 also needs subtype 1, so type 1 with subtype 0
        // does not.
        return businessType == 7 || (businessType == 1 && businessSubType == 1)
    }

    /**
     * This is the exact complement of isInService, so every status except 20, including the
     * waiting and not-yet-served ones, counts as canceled.
     */
    fun isCanceled(): Boolean {
        return serviceStatus != 20
    }

    //服务是否开启录制
    fun isOpenCloud() : Boolean = cssFlag == 1

    fun isOpenDetection() : Boolean = cssMode == 0

    fun willExpireDays(): Int {
        return willExpireDays
    }

    fun getMaxDays(): Int {
        return maxVideoActiveDays
    }

    fun hasVideo(): Boolean = videoFlag == 1

    fun isEmpty(): Boolean {

        // Emptiness is judged by the order code alone, and the other fields are not checked.
        return TextUtils.isEmpty(businessOrderCode)
    }
}
