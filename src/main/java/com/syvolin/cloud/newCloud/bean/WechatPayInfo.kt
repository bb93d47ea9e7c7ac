/*
 * Carries the WeChat payment fields that createWechatPrepay and createWechatContractOrder return;
 * the JSON key package maps to packageValue because package is a Kotlin keyword.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class WechatPayInfo(
    var appid: String,
    var partnerid: String,
    var prepayid: String,
    var noncestr: String,
    var timestamp: String,
    @SerializedName("package")
    var packageValue: String,
    var sign: String
)
