/*
 * Price holder with locale, currency and product identifier; all seven lateinit Strings throw if
 * read before assignment.
 */
package com.syvolin.cloud.google_billing.bean

import androidx.annotation.Keep

@Keep
class GooglePriceInfo {
    lateinit var price: String
    lateinit var actualPrice: String
    lateinit var languageCode: String
    lateinit var countryCode: String
    lateinit var currencySymbol: String
    lateinit var currencyCode: String
    lateinit var tripartiteProductIdentifier: String
}
