/*
 * Pairs an address id with its devices, defaulting to an empty list.
 */
package com.syvolin.cloud.e911

import androidx.annotation.Keep
import com.syvolin.cloud.e911.bean.AddressDeviceInfo

@Keep
data class AddressDeviceList(
    var addressId: Int,
    var devices: List<AddressDeviceInfo> = ArrayList()
)
