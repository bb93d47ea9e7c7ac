/*
 * Wraps a list of address Components, which defaults to an empty list.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

@Keep
data class DetailInfo(
    var address_components:List<Component> = ArrayList()
)
