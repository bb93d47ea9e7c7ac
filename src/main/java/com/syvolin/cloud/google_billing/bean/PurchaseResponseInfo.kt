/*
 * Pairs a billing response code with its list of Purchase objects.
 */
package com.syvolin.cloud.google_billing.bean

import androidx.annotation.Keep
import com.android.billingclient.api.Purchase

@Keep
data class PurchaseResponseInfo(var responseCode : Int, var purchases: List<Purchase>)
