package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

/**
 * E911服务信息
 */
@Keep
data class E911ServiceInfo(
    var startTime: Long = 0L,//开始时间戳
    var endTime: Long = 0L,  //结束时间戳
    var state: Int = 0//服务状态
)
