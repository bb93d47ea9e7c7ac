/*
 * Request body for the purchase acknowledgement that signs its own fields when it is constructed.
 * The same values that go into the body are put in a TreeMap and passed to computeHmac, together
 * with the user's token and secret joined by "&".
 */
package com.syvolin.cloud.google_billing.http

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.syvolin.base.http.ApiHeaders
import java.util.TreeMap

@Keep
class googlePlayAckBody(
    orderCode: String,
    packageName: String,
    productId: String,
    region: String,
    userPurchaseToken: String,
    userAccount: String,
    userToken: String,
    userTokenSecret: String,
) {
    @Expose
    var packageName: String = packageName

    @Expose
    var productId: String = productId

    @Expose
    var userPurchaseToken: String = userPurchaseToken

    @Expose
    var orderCode: String = orderCode

    /**
     * Declared before init, so it already holds 1 when init copies it into the signed map; moving
     * it below init would change that.
     */
    @Expose
    var seq = "1"

    @Expose
    var region: String = region

    @Expose
    lateinit var userid: String

    @Expose
    lateinit var hmac: String

    init {
        // A TreeMap keeps its keys sorted, so the map is always handed over in the same key order.
        val map = TreeMap<String, String>()
        map["orderCode"] = orderCode
        map["packageName"] = packageName
        map["productId"] = productId
        map["region"] = region
        map["userPurchaseToken"] = userPurchaseToken
        userid = userAccount
        map["userid"] = userAccount
        map["seq"] = seq
        val uidAndToken = "${userToken}&${userTokenSecret}"
        hmac = ApiHeaders.helper.computeHmac(map, uidAndToken)
    }
}
