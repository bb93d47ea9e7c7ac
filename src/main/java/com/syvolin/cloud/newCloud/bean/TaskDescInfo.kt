package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

/**
 * Only a state of 1 marks the task as started.
 */
@Keep
data class TaskDescInfo(
    var total: Int,//任务总数
    var img: String,//Banner
    var state: Int,//1表示已开始
    var title: String,//banner文言
    var ursTotal: Int//资源总数
)
