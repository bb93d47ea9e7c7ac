/*
 * One fieldKey/fieldVal pair from JSON, matched by key in CloudServiceSku's getters.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CloudServiceSkuField(
    @SerializedName("fieldKey") var key: String,
    @SerializedName("fieldVal") var value: String
)
