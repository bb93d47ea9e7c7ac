/*
 * Describes one task with its reward and task types, subtask, period, string reward amounts,
 * image, title and count.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

@Keep
data class AttendTaskInfo(
        var rewardType: Int,
        var taskType: Int,
        var subTask: Int,
        var period: Int,
        var baseReward: String,
        var extraReward: String,
        var img: String,
        var title: String,
        var count: Int)
