package com.syvolin.cloud.google_billing.http

import com.google.gson.JsonElement
import com.syvolin.base.http.Response
import com.syvolin.cloud.google_billing.bean.SkuListInfo
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * api for the product list and the Google Play purchase acknowledgement
 */
interface BillingApi {

    /**
     * /v8/product/list?
     * Param:
     * region String Region
     * country String Country
     * channel String Channel
     * type String Payment product category
     * userid String User ID
     * seq String Sequence
     * timestamp String Request timestamp
     */
    @GET("/orderpay/v8/product/list")
    fun getSkuList(@QueryMap params: Map<String, String>): Observable<Response<SkuListInfo>>

    /**
     * /v8/google/play/autorenew/ack?
     * Param:
     * packageName String Package name
     * productId String Product ID
     * userPurchaseToken String Purchase token
     * orderCode String Order code
     * region String Region
     * userid String User ID
     * seq String Sequence
     * hmac String Verification code
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/orderpay/v8/google/play/autorenew/ack")
    fun ackPurchase(@Body body: googlePlayAckBody): Observable<Response<JsonElement>>

}
