/*
 * Address part: long and short names plus type tags, all defaulting to empty.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

@Keep
data class Component(
    var long_name: String = "",
    var short_name: String = "",
    var types: List<String> = ArrayList()
)
