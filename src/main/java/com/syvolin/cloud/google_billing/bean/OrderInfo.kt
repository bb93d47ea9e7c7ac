/*
 * Ties an order code to its product ID and subscription flag.
 */
package com.syvolin.cloud.google_billing.bean

import androidx.annotation.Keep

@Keep
data class OrderInfo(
    var orderCode: String,
    var productID: String,
    var isSubscriptionPayment: Boolean
)
