/*
 * Builds the product-list and purchase-acknowledgement requests from the current user's data, and
 * unwraps each Response through RetrofitUtil's transformer so callers receive the payload type
 * directly.
 */
package com.syvolin.cloud.google_billing.http

import com.google.gson.JsonElement
import com.syvolin.base.di.HttpEngine
import com.syvolin.base.http.Response
import com.syvolin.base.http.RetrofitUtil
import com.syvolin.cloud.google_billing.bean.SkuListInfo
import io.reactivex.Observable
import io.reactivex.ObservableTransformer

class BillingHttpClient(private val billingApi: BillingApi, private val httpEngine: HttpEngine) {
    private fun <T : Any?> applySchedulers3(): ObservableTransformer<Response<T>, T> {
        return RetrofitUtil.getResponseTransformer()
    }

    /**
     * Every query starts with the user id and a fixed seq of 1, and getSkuList adds its own fields
     * on top.
     */
    private fun buildCommonParams(): HashMap<String, String> {
        var params: HashMap<String, String> = hashMapOf()
        params["userid"] = httpEngine.user.userId
        params["seq"] = "1"
        return params
    }

    /**
     * 商品列表
     */
    fun getSkuList(channel: String): Observable<SkuListInfo> {
        val params = buildCommonParams()
            .apply {
                put("channel", channel)
                put("country", httpEngine.user.country)
                put("region", httpEngine.user.region)
                // The timestamp is the current time in milliseconds, so each call sends different
                // parameters.
                put("timestamp", System.currentTimeMillis().toString())
                put("type", "1")
            }
        return billingApi.getSkuList(params).compose<SkuListInfo>(applySchedulers3())
    }

    /**
     * google ack
     */
    fun ackGooglePlayPurchase(
        orderCode: String,
        productId: String,
        packageName: String,
        userPurchaseToken: String
    ): Observable<JsonElement> {
        // The body computes its hmac from the user token and token secret in its constructor;
        // those two values are not stored as body fields.
        val api = googlePlayAckBody(
            orderCode = orderCode,
            packageName = packageName,
            productId = productId,
            region = httpEngine.user.region,
            userPurchaseToken = userPurchaseToken,
            userAccount = httpEngine.user.userId,
            userToken = httpEngine.user.token,
            userTokenSecret = httpEngine.user.tokenSecret
        )
        return billingApi.ackPurchase(api).compose(applySchedulers3())
    }

}
