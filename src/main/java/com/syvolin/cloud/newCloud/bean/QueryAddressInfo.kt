/*
 * Holds address predictions and a status string; both default to empty.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

@Keep
data class QueryAddressInfo(
    var predictions: MutableList<AddressInfo> = mutableListOf(),
    var status: String = ""
)
