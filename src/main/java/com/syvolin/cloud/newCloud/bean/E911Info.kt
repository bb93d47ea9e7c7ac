/*
 * Bundles progress, service and noonlight, and noonlight has no default, so callers must supply
 * it.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

@Keep
data class E911Info(
    var progress: Int = 0,
    var service: E911ServiceInfo = E911ServiceInfo(),
    var noonlight: NoonlightInfo
)
