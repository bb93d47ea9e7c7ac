/*
 * Mutable holder for one product's listing, price and subscription details; reading any lateinit
 * String before it is set throws, while the two numeric fields default to 0.
 */
package com.syvolin.cloud.google_billing.bean

import androidx.annotation.Keep

@Keep
class GooglePlayBillingInfo {
    lateinit var productId :String
    lateinit var type :String
    lateinit var name :String
    lateinit var title :String
    lateinit var description :String
    lateinit var price :String
    var price_amount_micros : Long = 0
    lateinit var price_currency_code : String
    lateinit var subscriptionPeriod : String
    lateinit var offerToken : String
    var recurrenceMode : Int = 0
}
