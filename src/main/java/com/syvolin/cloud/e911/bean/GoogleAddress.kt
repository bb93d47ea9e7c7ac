/*
 * A place suggestion: a placeId and its description text, both defaulting to empty.
 */
package com.syvolin.cloud.e911.bean

import androidx.annotation.Keep

@Keep
data class GoogleAddress(
    var placeId: String = "",
    var description: String = ""
)
