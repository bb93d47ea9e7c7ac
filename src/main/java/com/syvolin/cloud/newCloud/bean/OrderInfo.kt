package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

/**
 * 订单信息
 */
@Keep
data class OrderInfo(
    var orderCode: String,
    var changeStatus: Int,  //商品切换状态
    var description: String,  //云服务文案说明
    var serviceCycle: Int,   //周期
    var serviceType: Int,    //服务类型
    var serviceLoop: Int,    //服务循环
    var startTime: Long,     //开始日期
    var serviceMax: Int,
    var orderType: Int,      //订单类型
    var endTime: Long        //结束日期
)
