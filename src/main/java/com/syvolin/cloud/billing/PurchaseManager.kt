/*
 * Connects a script bridge to Google Play Billing: requestPurchase turns a JSON order into a
 * product lookup and launches the billing flow with the cheapest subscription offer. When the
 * purchase result from billingClientLifecycle reports OK, updatePurchase records the matching
 * purchase through BillingRepository and acknowledges it with the backend through billingService.
 * PurchaseAckCallback then deletes the stored token on success or on two specific error codes.
 * requestPurchase stores pendingOrder and callback, and updatePurchase reads them later, so only
 * the most recent order can be matched. init must run first, and billingService must be assigned
 * (register passes this object to an injection component) before fetchSkuList or
 * acknowledgePurchase is used.
 */
package com.syvolin.cloud.billing

import android.app.Activity
import android.app.Application
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.google.gson.Gson
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.http.RetrofitUtil
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.log.AppLogger
import com.syvolin.cloud.R
import com.syvolin.cloud.google_billing.bean.GooglePlayBillingInfo
import com.syvolin.cloud.google_billing.bean.GooglePriceInfo
import com.syvolin.cloud.google_billing.bean.OrderInfo
import com.syvolin.cloud.google_billing.bean.PurchaseResponseInfo
import com.syvolin.cloud.google_billing.bean.SkuListInfo
import com.syvolin.cloud.google_billing.db.BillingData
import com.syvolin.cloud.google_billing.db.BillingRepository
import com.syvolin.cloud.google_billing.http.BillingHttpClient
import com.syvolin.cloud.google_billing.sdk.BillingClientLifecycle
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import wendu.dsbridge.CompletionHandler

/**
 * There is one shared instance, reached through instance, because the constructor is private.
 */
class PurchaseManager private constructor() {

    /**
     * Its buttons do nothing, so the "billing not ready" dialog only informs and then closes.
     */
    private class EmptyDialogListener : OnDialogButtonClickListener {
        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {}
        override fun onDialogRightBtnClick(dialog: SimpleDialog) {}
    }

    /**
     * Handles the backend reply to an acknowledgement. updatePurchase passes dismissLoading = true
     * and acknowledgePendingOrders passes false, so only a purchase just made in the foreground
     * closes the loading view and completes the bridge callback.
     */
    private class PurchaseAckCallback(
        private val dismissLoading: Boolean,
        private val activity: BaseActivity?,
        private val callback: CompletionHandler<String>?,
        private val purchaseToken: String,
    ) : BaseObserver<com.google.gson.JsonElement>() {

        override fun onNext(result: com.google.gson.JsonElement) {
            if (dismissLoading) {
                activity?.dismissLoading()
                callback?.complete(result.toString())
            }
            // Once the backend has accepted the token, the stored record is removed so
            // acknowledgePendingOrders won't send it again.
            BillingRepository.instance.deleteToken(purchaseToken)
        }

        /**
         * The base observer handles the error first. A foreground purchase then reports "0" to the
         * bridge instead of the server's JSON.
         */
        override fun onError(t: Throwable) {
            super.onError(t)
            if (dismissLoading) {
                activity?.dismissLoading()
                callback?.complete("0")
            }
            // Only API errors 60311 and 60312 also drop the stored token; any other failure keeps
            // it, so acknowledgePendingOrders can retry it later.
            if (t is RetrofitUtil.APIException) {
                val code = t.code
                if (code == 60311 || code == 60312) {
                    BillingRepository.instance.deleteToken(purchaseToken)
                }
            }
        }
    }

    /**
     * This is set only in init. Reading a lateinit before it is assigned throws, which is why
     * observePurchases checks isInitialized.
     */
    private lateinit var billingClientLifecycle: BillingClientLifecycle
    lateinit var billingService: BillingHttpClient
    /**
     * This is the last known product-id list, set by queryProductDetails or by the fetch inside
     * emitSkuDetails. While it is non-empty, emitSkuDetails skips the network fetch.
     */
    private var skuList: ArrayList<SkuListInfo.PaymentProductIdsBean> = ArrayList()
    /**
     * This is the raw JSON of the latest requested order. A new requestPurchase overwrites it, and
     * updatePurchase parses it again to find which purchase to acknowledge.
     */
    private var pendingOrder: String = ""
    /**
     * This is the bridge handler from the latest requestPurchase, completed by PurchaseAckCallback
     * after the acknowledgement.
     */
    private var callback: CompletionHandler<String>? = null
    /**
     * This is the last channel given to fetchSkuList. emitSkuDetails reuses it when it must load
     * the product list itself, and it stays empty until fetchSkuList runs.
     */
    private var channel: String = ""

    /**
     * Must be called before any method that touches billingClientLifecycle.
     */
    fun init(application: Application) {
        billingClientLifecycle = BillingClientLifecycle.getInstance(application)
    }

    fun register() {
        BillingComponentHolder.billingComponent.inject(this)
    }

    /**
     * Lets the billing client follow the activity's lifecycle events; call unregisterLifecycle
     * with the same activity to detach it.
     */
    fun registerLifecycle(activity: AppCompatActivity) {
        activity.lifecycle.apply {
            addObserver(billingClientLifecycle)
        }
    }

    fun requestPurchase(activity: Activity, order: String, callback: CompletionHandler<String>) {
        // A non-BaseActivity cast or malformed order JSON throws inside this try and is only
        // printed, so the callback is then never completed.
        try {
            if (!billingClientLifecycle.isBillingReady) {
                (activity as BaseActivity).getHelper().showMessageDialog(
                    R.string.google_tip,
                    R.string.ok,
                    EmptyDialogListener()
                )
            } else {
                // Gson returns null for empty input; returning here also leaves the callback
                // uncompleted.
                val orderBean = Gson().fromJson(order, OrderInfo::class.java) ?: return
                // The order and callback are stored before the flow launches, so updatePurchase
                // can match the purchase when the result arrives.
                pendingOrder = order
                this.callback = callback
                // If no product detail has this productID, nothing is emitted and no billing flow
                // starts.
                querySkuDetailsById(orderBean.productID).subscribe { details ->
                    launchBillingFlow(activity, details)
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Chooses the offer that contains the single cheapest pricing phase across all offers. For
     * example, offer A with phases 0 and 9,990,000 micros beats offer B with 4,990,000, because
     * A's 0 is lowest. Ties keep the earlier offer because the comparison is strict.
     */
    private fun launchBillingFlow(activity: Activity, productDetails: ProductDetails?) {
        if (productDetails == null) {
            return
        }
        val offersDetails = productDetails.subscriptionOfferDetails
        var lowestOffer: ProductDetails.SubscriptionOfferDetails? = null
        var lowestScore = Long.MAX_VALUE
        if (!offersDetails.isNullOrEmpty()) {
            for (offer in offersDetails) {
                for (phase in offer.pricingPhases.pricingPhaseList) {
                    val priceCode: Long = phase.priceAmountMicros.toLong()
                    if (priceCode < lowestScore) {
                        lowestScore = priceCode
                        lowestOffer = offer
                    }
                }
            }
        }
        if (lowestOffer != null) {
            val subscriptionParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(lowestOffer.offerToken)
                .build()
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(subscriptionParams))
                .build()
            billingClientLifecycle.launchBillingFlow(activity, flowParams)
        } else {
            val flowParams = BillingFlowParams.newBuilder().build()
            billingClientLifecycle.launchBillingFlow(activity, flowParams)
        }
    }

    /**
     * The Observable is cold, so each subscribe runs emitSkuDetails again. This code never signals
     * onComplete or onError to the emitter.
     */
    private fun queryAllSkuDetails(): Observable<List<ProductDetails>> {
        return Observable.create { skuInfo ->
            emitSkuDetails(skuInfo)
        }
    }

    // Uses the cached details, else queries them from the known sku list, else loads the sku list first
    private fun emitSkuDetails(skuInfo: ObservableEmitter<List<ProductDetails>>) {
        // The billing client's cache is checked first and returned as-is when it holds anything.
        val skuDetails = billingClientLifecycle.getCachedSkuDetails()
        if (!skuDetails.isNullOrEmpty()) {
            skuInfo.onNext(skuDetails)
            return
        }
        if (skuList.isNotEmpty()) {
            // The callback re-reads the cache rather than using the emitted list, so nothing is
            // emitted if the cache is still empty.
            queryProductDetails(skuList).subscribe { details ->
                onSkuDetailsReady(skuInfo, details)
            }
            return
        }
        // The list is loaded by the channel remembered from fetchSkuList. An empty product list,
        // or one with no ids, returns without emitting.
        fetchSkuList(channel).observeOn(Schedulers.io()).subscribe(object : BaseObserver<SkuListInfo>() {
            override fun onNext(skuListInfo: SkuListInfo) {
                val productsDtos = skuListInfo.productsDtos
                if (productsDtos.isNullOrEmpty()) return
                val productIds = ArrayList<SkuListInfo.PaymentProductIdsBean>()
                for (bean in productsDtos) {
                    if (bean?.paymentProductIds != null) {
                        // Each product contributes its paymentProductIds bean, and null entries
                        // are skipped.
                        productIds.add(bean.paymentProductIds!!)
                    }
                }
                if (productIds.isEmpty()) return
                // The list is saved so later calls take the faster branch above.
                skuList = productIds
                queryProductDetails(skuList).subscribe { details ->
                    refreshSkuDetails(skuInfo, details)
                }
            }

            // Errors reach only the base observer, and the emitter receives nothing.
            public override fun onError(throwable: Throwable) {
                super.onError(throwable)
            }
        })
    }

    /**
     * Emits whatever is cached once the query has finished, or nothing if the cache is empty.
     */
    private fun onSkuDetailsReady(
        skuInfo: ObservableEmitter<List<ProductDetails>>,
        refreshed: List<ProductDetails>?,
    ) {
        val skuDetails = billingClientLifecycle.getCachedSkuDetails()
        if (!skuDetails.isNullOrEmpty()) {
            skuInfo.onNext(skuDetails)
        }
    }

    /**
     * Behaves like onSkuDetailsReady and is used after the product list had to be fetched first.
     */
    private fun refreshSkuDetails(
        skuInfo: ObservableEmitter<List<ProductDetails>>,
        refreshed: List<ProductDetails>?,
    ) {
        val skuDetails = billingClientLifecycle.getCachedSkuDetails()
        if (!skuDetails.isNullOrEmpty()) {
            skuInfo.onNext(skuDetails)
        }
    }

    /**
     * Also replaces the skuList field, so a caller-supplied list becomes the one emitSkuDetails
     * reuses.
     */
    fun queryProductDetails(skuList: ArrayList<SkuListInfo.PaymentProductIdsBean>): Observable<List<ProductDetails>> {
        this.skuList = skuList
        return billingClientLifecycle.querySkuList2(skuList)
    }

    /**
     * Emits the cached or freshly loaded ProductDetails whose productId equals skuId.
     */
    fun querySkuDetailsById(skuId: String): Observable<ProductDetails> {
        return Observable.create { skuInfo ->
            emitSkuById(skuId, skuInfo)
        }
    }

    private fun emitSkuById(skuId: String, skuInfo: ObservableEmitter<ProductDetails>) {
        queryAllSkuDetails().subscribe { skuDetails ->
            emitMatchingSku(skuId, skuInfo, skuDetails)
        }
    }

    /**
     * Only the first match is emitted; with no match, or null or empty details, the subscriber
     * receives nothing.
     */
    private fun emitMatchingSku(
        skuId: String,
        skuInfo: ObservableEmitter<ProductDetails>,
        skuDetails: List<ProductDetails?>?,
    ) {
        if (!skuDetails.isNullOrEmpty()) {
            for (item in skuDetails) {
                if (item?.productId == skuId) {
                    skuInfo.onNext(item)
                    break
                }
            }
        }
    }

    // The lowest priced phase gives the price, the highest one after it the actual price
    private fun buildPriceInfo(skuDetail: ProductDetails?): GooglePriceInfo {
        val priceInfo = GooglePriceInfo()
        // Prices are parsed with the device's default locale and set to the phase's own currency.
        val format: NumberFormat =
            NumberFormat.getCurrencyInstance(Locale.getDefault())
        skuDetail?.let {
            val offersDetails = it.subscriptionOfferDetails
            var min: Long = Long.MAX_VALUE
            var max: Long = Long.MIN_VALUE
            var leastOffer: ProductDetails.SubscriptionOfferDetails? = null
            var currentPricingPhase: ProductDetails.PricingPhase? = null
            var currentInitialPricingPhase: ProductDetails.PricingPhase? = null
            // As an example, phases 0, 4,990,000 and 9,990,000 micros in that order give min 0
            // first, with max reset to 0. The next two each raise max, so price comes from the 0
            // phase and actualPrice from the 9,990,000 phase. A single phase fills both from the
            // same phase.
            if (!offersDetails.isNullOrEmpty()) {
                for (item in offersDetails) {
                    for (info in item.pricingPhases.pricingPhaseList) {
                        if (info.priceAmountMicros < min) {
                            min = info.priceAmountMicros.toLong()
                            max = info.priceAmountMicros.toLong()
                            leastOffer = item
                            currentPricingPhase = info
                            currentInitialPricingPhase = currentPricingPhase
                        } else if (info.priceAmountMicros > max) {
                            max = info.priceAmountMicros.toLong()
                            currentInitialPricingPhase = info
                        }
                    }
                }
            }
            if (null != leastOffer && null != currentPricingPhase &&
                !TextUtils.isEmpty(currentPricingPhase.formattedPrice)
            ) {
                // The country and language codes are left blank; only the currency fields and
                // product id come from the details.
                priceInfo.countryCode = ""
                priceInfo.currencyCode = currentPricingPhase.priceCurrencyCode
                val currency = Currency.getInstance(
                    priceInfo.currencyCode
                )
                format.currency = currency
                priceInfo.currencySymbol = currency.symbol
                try {
                    // NumberFormat.parse returns a Long for whole amounts, so text parsed as 5.00
                    // becomes "5" and 4.99 becomes "4.99".
                    priceInfo.price = format.parse(currentPricingPhase.formattedPrice).toString()
                } catch (e: Exception) {
                    // When the text does not parse, a zero-priced phase gives "0"; otherwise the
                    // currency symbol is stripped from the formatted text.
                    if (currentPricingPhase.priceAmountMicros == 0L) {
                        priceInfo.price = "0"
                    } else {
                        priceInfo.price = currentPricingPhase.formattedPrice.replace(priceInfo.currencySymbol, "")
                    }
                }
                if (null != currentInitialPricingPhase) {
                    try {
                        priceInfo.actualPrice = format.parse(currentInitialPricingPhase.formattedPrice).toString()
                    } catch (e: Exception) {
                        priceInfo.actualPrice = currentInitialPricingPhase.formattedPrice.replace(priceInfo.currencySymbol, "")
                    }
                }
                priceInfo.languageCode = ""
                priceInfo.tripartiteProductIdentifier = skuDetail.productId
            }
        }
        return priceInfo
    }

    /**
     * Starts a background load and then reads the cache at once, so it returns "[]" until that
     * load, or an earlier one, has filled the cache.
     */
    fun getGooglePricesJson(): String {
        queryAllSkuDetails().observeOn(Schedulers.io()).subscribe()
        val priceList: List<ProductDetails>? = billingClientLifecycle.getCachedSkuDetails()
        return if (!priceList.isNullOrEmpty()) {
            val googlePriceInfos: List<GooglePriceInfo> = toGooglePriceInfos(priceList)
            Gson().toJson(googlePriceInfos)
        } else {
            "[]"
        }
    }

    /**
     * Adds one entry per detail; a null detail yields a GooglePriceInfo with no fields set.
     */
    private fun toGooglePriceInfos(productDetails: List<ProductDetails?>?): List<GooglePriceInfo> {
        val priceInfos: MutableList<GooglePriceInfo> = ArrayList()
        productDetails?.let {
            for (detail in productDetails) {
                val info: GooglePriceInfo = buildPriceInfo(detail)
                priceInfos.add(info)
            }
        }
        return priceInfos
    }

    /**
     * The channel is remembered so emitSkuDetails can fetch the list again without being given it.
     */
    fun fetchSkuList(channel: String): Observable<SkuListInfo> {
        this.channel = channel
        return billingService.getSkuList(channel)
            .observeOn(Schedulers.io())
            .map { result ->
                passThroughSkuList(result)
            }
    }

    private fun passThroughSkuList(result: SkuListInfo): SkuListInfo {
        return result
    }

    /**
     * Returns "" when the cache is empty, when no product matches, or when the product has no
     * subscription offer.
     */
    fun getBillInfoJson(skuId: String): String {
        val priceList = billingClientLifecycle.getCachedSkuDetails()
        if (!priceList.isNullOrEmpty()) {
            var productDetails: ProductDetails? = null
            for (item in priceList) {
                if (item?.productId == skuId) {
                    productDetails = item
                    break
                }
            }
            productDetails?.let {
                val billingInfo: GooglePlayBillingInfo? = buildBillingInfo(productDetails)
                if (billingInfo != null) {
                    val json = Gson().toJson(billingInfo)
                    // The JSON text is encoded once more as a JSON string
                    return Gson().toJson(json)
                }
                return ""
            }
        }
        return ""
    }

    /**
     * Uses the same cheapest-phase selection as launchBillingFlow, so for the same details the
     * offerToken reported here is the one the flow would launch with. It returns null when there
     * are no subscription offers.
     */
    private fun buildBillingInfo(productDetails: ProductDetails?): GooglePlayBillingInfo? {
        var productInfo: GooglePlayBillingInfo? = null
        val offersDetails = productDetails?.subscriptionOfferDetails

        var lowestRecurringPricingPhase: ProductDetails.PricingPhase? = null
        var lowestScore = Long.MAX_VALUE
        var lowestOffer: ProductDetails.SubscriptionOfferDetails? = null

        if (!offersDetails.isNullOrEmpty()) {
            for (offer in offersDetails) {
                for (phase in offer.pricingPhases.pricingPhaseList) {
                    val priceCode: Long = phase.priceAmountMicros.toLong()
                    if (priceCode < lowestScore) {
                        lowestScore = priceCode
                        lowestOffer = offer
                        lowestRecurringPricingPhase = phase
                    }
                }
            }
        }

        if (lowestOffer != null && lowestRecurringPricingPhase != null) {
            productInfo = GooglePlayBillingInfo()
            // lowestOffer can only be set when productDetails had offers, so productDetails is
            // non-null here.
            productInfo.productId = productDetails!!.productId
            productInfo.type = productDetails.productType
            productInfo.title = productDetails.title
            productInfo.name = productDetails.name
            productInfo.description = productDetails.description
            productInfo.price = lowestRecurringPricingPhase.formattedPrice
            productInfo.price_amount_micros = lowestRecurringPricingPhase.priceAmountMicros
            productInfo.price_currency_code = lowestRecurringPricingPhase.priceCurrencyCode
            productInfo.subscriptionPeriod = lowestRecurringPricingPhase.billingPeriod
            productInfo.recurrenceMode = lowestRecurringPricingPhase.recurrenceMode
            productInfo.offerToken = lowestOffer.offerToken
        }

        return productInfo
    }

    /**
     * The observer is tied to the activity's lifecycle, and userId is captured for the records
     * saved in updatePurchase.
     */
    fun observePurchases(activity: BaseActivity, userId: String) {
        if (!this::billingClientLifecycle.isInitialized) {
            AppLogger.log("not init")
            return
        }
        billingClientLifecycle.purchaseResult.observe(activity) { purchaseInfo: PurchaseResponseInfo? ->
            updatePurchase(userId, activity, purchaseInfo)
        }
    }

    /**
     * Acts only on an OK result. It acknowledges at most one purchase: the first unacknowledged
     * one that lists the pending order's productID.
     */
    private fun updatePurchase(
        userId: String,
        activity: BaseActivity,
        purchaseInfo: PurchaseResponseInfo?,
    ) {
        if (purchaseInfo == null) {
            return
        }
        try {
            AppLogger.log("PurchaseUpdateEvent $purchaseInfo")
            if (purchaseInfo.responseCode == BillingClient.BillingResponseCode.OK) {
                // If requestPurchase never ran, pendingOrder is empty, Gson gives null, and the
                // update is ignored.
                val orderBean = Gson().fromJson(pendingOrder, OrderInfo::class.java)
                if (orderBean == null) {
                    return
                }
                for (purchase in purchaseInfo.purchases) {
                    if (!purchase.isAcknowledged) {
                        val productIdentifierList = purchase.products
                        val productIdentifier = productIdentifierList.find { it == orderBean.productID }
                        if (productIdentifier != null) {
                            // Stored so the acknowledgement can be retried later
                            val billingData = BillingData()
                            billingData.userId = userId
                            billingData.purchaseToken = purchase.purchaseToken
                            // orderToken receives the same value as purchaseToken.
                            billingData.orderToken = purchase.purchaseToken
                            billingData.packageName = purchase.packageName
                            billingData.purchaseTime = purchase.purchaseTime
                            billingData.orderCode = orderBean.orderCode
                            billingData.productId = orderBean.productID
                            BillingRepository.instance.saveBillingData(billingData)
                            // The loading view shown here is closed by PurchaseAckCallback,
                            // because dismissLoading is passed as true.
                            activity.showLoading()
                            acknowledgePurchase(
                                activity,
                                orderBean.orderCode,
                                orderBean.productID,
                                purchase.packageName,
                                purchase.purchaseToken,
                                true,
                                callback
                            )
                            return
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Resends every stored record for this user, with no activity or callback, so nothing visible
     * happens. Tokens are removed only under PurchaseAckCallback's rules.
     */
    fun acknowledgePendingOrders(userId: String) {
        val orderList = BillingRepository.instance.getBillingData(userId)
        if (orderList != null) {
            for (item in orderList) {
                item?.let {
                    acknowledgePurchase(
                        null,
                        item.orderCode,
                        item.productId,
                        item.packageName,
                        item.purchaseToken,
                        false,
                        null
                    )
                }
            }
        }
    }

    /**
     * The reply is observed on the main thread, so PurchaseAckCallback can touch the activity's
     * loading view.
     */
    fun acknowledgePurchase(
        activity: BaseActivity?,
        orderCode: String,
        productID: String,
        packageName: String,
        purchaseToken: String,
        dismissLoading: Boolean,
        callback: CompletionHandler<String>?,
    ) {
        AppLogger.log("startGooglePlayAck")
        billingService.ackGooglePlayPurchase(orderCode, productID, packageName, purchaseToken)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                PurchaseAckCallback(
                    dismissLoading,
                    activity,
                    callback,
                    purchaseToken
                )
            )
    }

    /**
     * This is the counterpart of registerLifecycle and must receive the same activity.
     */
    fun unregisterLifecycle(activity: AppCompatActivity) {
        activity.lifecycle.apply {
            removeObserver(billingClientLifecycle)
        }
    }

    /**
     * The instance is created when this holder is first read, which the companion does as it
     * initializes.
     */
    private object SingletonHolder {
        val instance = PurchaseManager()
    }

    companion object {
        @JvmField
        val instance: PurchaseManager = SingletonHolder.instance
    }
}
