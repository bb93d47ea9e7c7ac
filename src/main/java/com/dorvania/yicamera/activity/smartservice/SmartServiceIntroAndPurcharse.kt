/*
 * Web page activity that registers a "subscription" JavaScript object once the page is ready. The
 * page calls submitProductInfo with a JSON string. Its fields are copied into a CloudStorageInfo,
 * this activity's own intent is redirected to InternationalPurchaseActivity with product, coupon
 * and path extras, a subscribe statistic is reported, and the activity finishes.
 * isSmartServiceValid answers from ServiceManager.
 */
package com.dorvania.yicamera.activity.smartservice

import android.text.TextUtils
import android.webkit.JavascriptInterface
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.bean.CloudStorageInfo
import com.dorvania.yicamera.config.RegionManager
import com.dorvania.yicamera.config2.ServerUrls
import com.dorvania.yicamera.db.DeviceManager
import com.syvolin.base.h5.H5Activity
import com.syvolin.cloud.newCloud.activity.InternationalPurchaseActivity
import com.syvolin.log.AntsLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class SmartServiceIntroAndPurcharse : H5Activity() {

    /**
     * Created with the activity but registered only in onPageReady.
     */
    private val subscriptionJsBridge = SubscriptionJsBridge()

    override fun onPageReady() {
        super.onPageReady()
        webView!!.addJavascriptObject(subscriptionJsBridge, "subscription")
    }

    inner class SubscriptionJsBridge : DefaultJsApi() {
        @JavascriptInterface
        fun submitProductInfo(json: Any) {
            // The argument must be a string; only JSONException is caught below.
            val jsonInfo = json as String
            AntsLog.d("submitProductInfo", "jsonInfo:$jsonInfo")
            if (TextUtils.isEmpty(jsonInfo)) return
            var info: CloudStorageInfo?= null
            try {
                info = CloudStorageInfo()
                // Missing keys fall back to the opt defaults: 0, "", false, or NaN for the price.
                val jsonObject = JSONObject(jsonInfo)
                val couponCode = jsonObject.optString("couponCode")
                val paymentType = jsonObject.optString("paymentType")
                val couponTime = jsonObject.optInt("couponTime")
                val isFreeUse = jsonObject.optBoolean("isFreeUse")
                info.serviceTime = jsonObject.optInt("serviceTime")
                info.productId = jsonObject.optInt("productId")
                info.productSubtype = jsonObject.optInt("productSubtype")
                info.productPrice = jsonObject.optDouble("productPrice")
                info.currency = jsonObject.optString("currency")
                info.productType = jsonObject.optInt("productType")
                info.isSupportAllDay = jsonObject.optBoolean("isSupportAllDay")
                val path: String = ServerUrls.getPaypalUrl() + RegionManager.resolveLocale() + "&flag=1"
                // Reuses the launching intent, so its existing extras, including uid, go along.
                // The nickname is added as a one-element JSON array only when the device is found.
                intent.apply {
                    val deviceArr = JSONArray()
                    val uid = intent.getStringExtra("uid")
                    var device = DeviceManager.getInstance().getDeviceByUid(uid)
                    device?.let {
                        deviceArr.put(it.nickName)
                        intent.putExtra("chooseDeviceNickname", deviceArr.toString())
                    }
                    setClass(this@SmartServiceIntroAndPurcharse, InternationalPurchaseActivity::class.java)
                    putExtra("INTENT_PRODUCT_STORAGE", info)
                    putExtra("is_free_use", isFreeUse)
                    putExtra("cloudCouponCode", couponCode)
                    putExtra("cloudCouponTime", couponTime)
                    putExtra("path", path)
                    startActivityForResult(this, 4007)
                }
                // For example, subtype 2, serviceTime 30 and all-day support give "2_30_1".
                var str = "${info.productSubtype}_${info.serviceTime}_"
                str = if (info.isSupportAllDay) str + 1 else str + 0
                StatisticHelper.reportCloudSubscribeNow(this@SmartServiceIntroAndPurcharse, str)
                // Finishes right after starting the purchase screen, so the request code 4007
                // result is not received here.
                finish()
            } catch (e: JSONException) {
                AntsLog.d("submitProductInfo", "JSONException:$e")
            }
        }

        @JavascriptInterface
        fun isSmartServiceValid():Boolean{
            return ServiceManager.getInstance().isValid()
        }

    }
}
