/*
 * Wraps the list of nearby addresses under results, empty by default.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

@Keep
data class NearbyAddressList(
    var results: List<NearbyAddressInfo> = mutableListOf(),
)
