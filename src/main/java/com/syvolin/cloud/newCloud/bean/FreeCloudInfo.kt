package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

/**
 * 免费云服务
 */
@Keep
data class FreeCloudInfo(
    var isActive: Int, //是否需要激活 0 不需要 ,1需要
    var serviceCycle: Int, //服务周期
    var serviceLoop: Int, //服务循环
    var serviceMax: Int, //服务最大值
    var serviceType: Int, //服务类型
    var expiredTime: Long,  //过期时间
    var description: String,  //服务描述
    var uid: String,  //用户uid

) {
    /**
     * True only when isActive is exactly 1; 0 and any other value mean no activation.
     */
    fun shouldActive() = isActive == 1
}
