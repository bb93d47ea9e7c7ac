/*
 * Holds one task's totals, names and completion state for the invitation-code task list.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

@Keep
data class TaskInfo(
    var taskTotal: Int,//任务总数
    var invitationTotal: Int,//改任务可获得的邀请码总数
    var invitationName: String,//邀请码资源名称
    var taskName: String,//任务名称
    var state: Int//当前任务完成状态0或1(任务只能完成一次)
)
