/*
 * A Serializable holder of a name, an order code and a plan id, each of which may be null.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class CardActivationCodeInfo(
        var name: String?,
        var orderCode: String?,
        var planId: String?
) : Serializable
