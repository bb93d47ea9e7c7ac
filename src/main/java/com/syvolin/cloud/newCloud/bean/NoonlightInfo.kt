package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

/**
 * 用户信息
 */
@Keep
data class NoonlightInfo(
    var phone: String = ""  //手机号
)
