/*
 * Wraps the Play Billing client as a process-wide singleton that connects when its lifecycle owner
 * reaches ON_CREATE, fetches product details for the product ids it is given, launches purchases
 * and republishes purchase outcomes. querySkuList2 splits the ids into subscription and one-time
 * products, runs one details query per group and caches every returned ProductDetails in skuMap by
 * product id. It also remembers the list, so a later successful connection in
 * onBillingSetupFinished repeats the query. Purchase results reach purchaseResult through
 * onPurchasesUpdated after launchBillingFlow opens the purchase screen. create must run before
 * launchBillingFlow, because billingClient is only assigned there.
 */
package com.syvolin.cloud.google_billing.sdk

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.syvolin.base.log.AppLogger
import com.syvolin.cloud.google_billing.bean.PurchaseResponseInfo
import com.syvolin.cloud.google_billing.bean.SkuListInfo
import io.reactivex.Observable
import java.util.concurrent.ConcurrentHashMap

/**
 * Registered as its own PurchasesUpdatedListener and BillingClientStateListener, so purchase
 * callbacks and connection callbacks both land in this instance.
 */
class BillingClientLifecycle private constructor(
    private val application: Application
) : LifecycleObserver, PurchasesUpdatedListener,
    BillingClientStateListener {

    /**
     * purchase update results
     */
    val purchaseResult = SingleLiveEvent<PurchaseResponseInfo>()
    /**
     * Assigned in create. isBillingReady checks isInitialized first, while launchBillingFlow and
     * querySkuDetails use the field directly.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Maps product id to details. Entries are added or overwritten by each successful query and
     * never removed, so the map holds every product seen so far.
     */
    private val skuMap = ConcurrentHashMap<String, ProductDetails>()

    /**
     * The last list passed to querySkuList2. It stays empty until then, and while it is empty
     * onBillingSetupFinished skips the refresh.
     */
    private var skuList = ArrayList<SkuListInfo.PaymentProductIdsBean>()

    companion object {
        @Volatile
        private var instance: BillingClientLifecycle? = null

        // Type value in SkuListInfo entries that marks a one-time product; any other number, or a
        // null type, is queried as a subscription.
        private const val INAPP_TYPE = 0//inapp 一次性 0

        private const val TAG = "BillingLifecycle"

        // Double-checked locking on the volatile instance: the second null check inside
        // synchronized stops two threads from each building one. The Application from the first
        // call is kept, and the argument of later calls is ignored.
        fun getInstance(app: Application): BillingClientLifecycle =
            instance ?: synchronized(this) {
                instance ?: BillingClientLifecycle(app).also { instance = it }
            }
    }

    /**
     * 1.创建Google客户端
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        Log.d(TAG, "ON_CREATE")
        // Pending purchases are enabled on the builder. Every ON_CREATE builds a new client that
        // replaces the earlier one.
        billingClient = BillingClient.newBuilder(application.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // Exceptions from the connection attempt are only printed, which leaves the client built
        // but not connected; reading isBillingReady starts another attempt.
        try {
            if (!billingClient.isReady) {
                Log.d(TAG, "BillingClient: Start connection...")
                billingClient.startConnection(this)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        Log.d(TAG, "ON_DESTROY")
    }

    /**
     * 4 谷歌链接监听回调
     * 连接查询
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "connectionState = " + billingClient.connectionState)
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(TAG, "onBillingSetupFinished: $responseCode $debugMessage")
        // Only a successful setup triggers the product query; other results are only logged.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            //连接到谷歌商店成功以后就是用之前接口查询到的sku列表去请求sku详细信息
            // The BillingClient is ready. You can query purchases here.
            //谷歌结算查询到需要的商品
            if (skuList.isNullOrEmpty().not()) {
                // Reuses the stored list, so products requested before the connection was ready
                // get their details once it is. Errors are only logged, and the cache keeps its
                // earlier entries.
                querySkuList2(skuList).subscribe({}, { e ->
                    Log.e(TAG, "querySkuList2 failed", e)
                })
            }
        }
    }

    /**
     * Disconnection is only logged; a new connection starts when isBillingReady is read while the
     * client is not ready.
     */
    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected")
    }

    /**
     * 3.purchases 回调  购买 订阅 成功
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage")
        // Each handled code posts one PurchaseResponseInfo that carries that code. Any other code
        // posts nothing, so observers of purchaseResult get no event for it.
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result may carry a null list; it is posted as an empty list, so observers
                // never receive null purchases.
                if (list == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list")
                    purchaseResult.postValue(PurchaseResponseInfo(responseCode, emptyList()))
                } else {
                    purchaseResult.postValue(PurchaseResponseInfo(responseCode, list))
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase")
                purchaseResult.postValue(PurchaseResponseInfo(responseCode, emptyList()))
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item")
                purchaseResult.postValue(PurchaseResponseInfo(responseCode, emptyList()))
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                purchaseResult.postValue(PurchaseResponseInfo(responseCode, emptyList()))
                Log.e(
                    TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys."
                )
            }
            else -> {
            }
        }
    }

    /**
     *  2.通过提供的商品列表来查询商品详细信息
     */
    private fun querySkuDetails(
        access: List<QueryProductDetailsParams.Product>
    ): Observable<List<ProductDetails>> {
        // Cold observable: each subscription sends a new query to Play, and the callback then
        // emits one list or one error.
        return Observable.create<List<ProductDetails>> { emitter ->
            if (access.isEmpty()) {
                // When no products of this type are requested, it emits an empty list at once, so
                // the zip in querySkuList2 still gets a value from this side.
                emitter.onNext(emptyList())
                return@create
            }
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(access)
            Log.i(TAG, "queryProductDetailsAsync")
            billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetailsList ->
                var responseCode = billingResult.responseCode
                var debugMessage = billingResult.debugMessage
                when (responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        Log.i(TAG, "onProductDetailsResponse: $responseCode $debugMessage")
                        access.size
                        // Each returned detail replaces the cached entry with the same product id
                        // before the batch is emitted.
                        productDetailsList.forEach { productDetails ->
                            skuMap[productDetails.productId] = productDetails
                            AppLogger.debugWithTag(
                                "BillingLifecycle",
                                "response google  sku id = " + productDetails.productId
                            )
                        }
                        emitter.onNext(productDetailsList)
                        Log.i(
                            TAG,
                            "skuMap: ${skuMap.size}"
                        )
                    }
                    // The error message joins the code and the debug message with no separator;
                    // for example, code 6 with message "Err" becomes "6Err".
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                    BillingClient.BillingResponseCode.ERROR,
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                        Log.e(TAG, "onProductDetailsResponse: $responseCode $debugMessage")
                        emitter.onError(RuntimeException("$responseCode$debugMessage"))
                    }
                    // These codes are logged with Log.wtf but end in the same onError as the other
                    // failures.
                    BillingClient.BillingResponseCode.USER_CANCELED,
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                        Log.wtf(TAG, "onProductDetailsResponse: $responseCode $debugMessage")
                        emitter.onError(RuntimeException("$responseCode$debugMessage"))
                    }
                    else -> {
                        Log.e(TAG, "onProductDetailsResponse: $responseCode $debugMessage")
                        emitter.onError(RuntimeException("$responseCode$debugMessage"))
                    }
                }
            }
        }

    }

    /**
     * Returns a snapshot of every cached detail, from this query and earlier ones, in the map's
     * iteration order rather than request order.
     */
    fun getCachedSkuDetails(): List<ProductDetails> {
        return skuMap.values.toList()
    }

    //检查google服务可用性
    val isBillingReady
        get() = try {
            // Returns false before create has assigned the client, which avoids the
            // uninitialized-lateinit exception.
            if (!this::billingClient.isInitialized) {
                false
            } else {
                val ready = billingClient.isReady
                if (ready.not()) {
                    // Reading this property has a side effect: a client that is not ready starts a
                    // new connection. The value returned is the state before that attempt, so a
                    // caller must check again later.
                    billingClient.startConnection(this)
                }
                AppLogger.debugWithTag(TAG, "billingClient ready = $ready")
                ready
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }

    /**
     * Returns only the immediate response code from opening the purchase screen; the purchase
     * outcome arrives later through onPurchasesUpdated and purchaseResult.
     */
    fun launchBillingFlow(
        activity: Activity,
        params: BillingFlowParams
    ): Int {
        // A client that is not ready is only logged; the launch is still attempted and its
        // response code returned.
        if (billingClient.isReady.not()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready")
        }
        // Launch the billing flow
        val billingResult = billingClient.launchBillingFlow(activity, params)
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(TAG, "launchBillingFlow: BillingResponse $responseCode $debugMessage")
        return responseCode
    }

    /**
     * 查询sku列表
     */
    internal fun querySkuList2(skuList: ArrayList<SkuListInfo.PaymentProductIdsBean>): Observable<List<ProductDetails>> {
        // Stored before querying, so onBillingSetupFinished can repeat this request after a later
        // successful connection.
        this.skuList = skuList
        val skudetailsInapp =
            arrayListOf<QueryProductDetailsParams.Product>()
        val skudetailsSubs =
            arrayListOf<QueryProductDetailsParams.Product>()
        skuList.forEach {
            // Entries without a Play product id are skipped and never queried.
            if (it?.googlePlayId != null) {
                // A null type makes this expression null, which takes the else branch, so the
                // product is queried as SUBS.
                when (it.type?.toInt()) {
                    INAPP_TYPE -> {
                        val skuDetailsParamsBuilder = QueryProductDetailsParams.Product.newBuilder()
                        //谷歌iD type = inapp
                        val googlePlayId: String = it.googlePlayId ?: ""
                        skuDetailsParamsBuilder.setProductId(googlePlayId)
                        skuDetailsParamsBuilder.setProductType(BillingClient.ProductType.INAPP)
                        val product = skuDetailsParamsBuilder.build()
                        skudetailsInapp.add(product)
                    }
                    else -> {
                        val skuDetailsParamsBuilder = QueryProductDetailsParams.Product.newBuilder()
                        //谷歌iD type = subs
                        val googlePlayId: String = it.googlePlayId ?: ""
                        skuDetailsParamsBuilder.setProductId(googlePlayId)
                        skuDetailsParamsBuilder.setProductType(BillingClient.ProductType.SUBS)
                        val product = skuDetailsParamsBuilder.build()
                        skudetailsSubs.add(product)
                    }
                }
            }
        }
        // zipWith waits for one list from each query, then ignores both lists and returns the
        // whole cache. For example, two subscriptions and no one-time products give an empty inapp
        // list, and the result is the two subscription details plus anything cached earlier. If
        // either query errors, the combined observable errors.
        return querySkuDetails(skudetailsSubs).zipWith(querySkuDetails(skudetailsInapp)) { s, b ->
            getCachedSkuDetails()
        }
    }
}
