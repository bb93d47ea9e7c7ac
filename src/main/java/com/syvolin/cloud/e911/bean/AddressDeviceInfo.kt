/*
 * Pairs one device uid with whether it is selected for an address.
 */
package com.syvolin.cloud.e911.bean

import androidx.annotation.Keep

@Keep
data class AddressDeviceInfo(
    var uid: String = "",
    var selected: Boolean = false
)
