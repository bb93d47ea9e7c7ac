package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

/**
 * A trial value of 1 means a trial remains, and 0 means none.
 */
@Keep
data class TrialInfo(
    var trial: Int,//剩余试用数 1可用 0不可用
    var subscription: Int//订阅总数
)
