/*
 * Wraps the Google Play Billing client: it connects to the service, looks up product details and
 * owned purchases, starts purchase flows, acknowledges or consumes purchases and checks purchase
 * signatures. startSetup must run first, because it is the only place that creates billingClient,
 * and every other call uses it. Each launchPurchaseFlow stores the caller's listener in
 * purchaseListener and opens the Play purchase screen. Play then reports back through
 * purchasesUpdatedListener, which sends each purchase through handlePurchase's signature check and
 * on to that stored listener. The query, acknowledge and consume methods are asynchronous and
 * report only through the callbacks they are given.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.support.Security
import com.evdarix.lib.mlkc.utilities.purchase.callbacks.OnPurchaseUpdatedListener
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import org.json.JSONException

/**
 * The Base64 key passed in is copied into signatureBase64 and is used only by handlePurchase to
 * check purchase signatures.
 */
class MyBillingImpl @Inject constructor(private val context: Context, mSignatureBase64: String) {

    /**
     * Each launch overwrites this listener, so a later purchase flow takes over the results of an
     * earlier one; purchasesUpdatedListener and handlePurchase read it and skip reporting while it
     * is null.
     */
    var purchaseListener: OnPurchaseUpdatedListener? = null
    private var signatureBase64: String = mSignatureBase64
    /**
     * Assigned only in startSetup; any other method called before it throws because the lateinit
     * property is still uninitialized.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Stays false until a setup succeeds, and is then set from the SUBSCRIPTIONS feature check.
     */
    var subscriptionsSupported = false

    /**
     * Counts the timer-driven re-calls of getSkuDetails; it is reset to zero at the end of every
     * call.
     */
    private var retryCount = 0

    fun endConnection() {
        billingClient.endConnection()
    }

    /**
     * Builds a query for one product type and hands Play's answer straight to the caller's
     * listener, with no filtering.
     */
    fun getPurchases(itemType: String, purchasesResponseListener: PurchasesResponseListener) {
        val queryPurchaseParams = QueryPurchasesParams.newBuilder()
            .setProductType(itemType)
            .build()
        billingClient.queryPurchasesAsync(queryPurchaseParams,purchasesResponseListener)

    }

    fun acknowledgeAsync(
        purchase: Purchase,
        onAcknowledgeFinished: (BillingResult)->Unit,
    ) {
        // When the purchase is already acknowledged, no request is sent and onAcknowledgeFinished
        // is never called.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { result ->
                onAcknowledgeFinished(result)
            }
        }
    }

    fun consumeAsync(
        purchase: Purchase,
        onConsumeFinished: (BillingResult, String) -> Unit,
    ) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // Play's result and the consumed token are passed to the caller unchanged.
        billingClient.consumeAsync(consumeParams) { result, purchaseToken ->
            onConsumeFinished(result, purchaseToken)
        }
    }

    fun getPurchaseFromSku(
        itemType:String?,
        sku: String,
        onPurchaseRetrieved: (Purchase?)->Unit,
    ) {
        if(itemType != null){
            val params = QueryPurchasesParams.newBuilder().setProductType(itemType)
            // The response code is not examined; the caller gets the first owned purchase whose
            // product list contains sku, or null.
            billingClient.queryPurchasesAsync(params.build()) { result, purchases ->
                onPurchaseRetrieved(purchases.firstOrNull { it.products.contains(sku) })
            }
        }else{
            //Query issue purchase first else subscription purchase
            getPurchaseFromSku(BillingClient.ProductType.INAPP,sku) { inAppPurchase ->
                if (inAppPurchase != null) {
                    onPurchaseRetrieved(inAppPurchase)
                } else {
                    // With no type given, the in-app owned purchases are searched first and the
                    // subscriptions only if none matches; for example, a sku owned only as a
                    // subscription costs two queries before the callback fires.
                    getPurchaseFromSku(BillingClient.ProductType.SUBS, sku, onPurchaseRetrieved)
                }
            }

        }
    }

    fun getSkuDetails(
        skuList: ArrayList<String>,
        productType:String? = null,
        onDetailsRetrieved: (BillingResult, List<ProductDetails>) -> Unit,
    ) {
        // When the client is not ready, or retryCount has reached 3, a new Timer re-runs this
        // method after 300 ms with retryCount one higher; the code below still runs in the current
        // call.
        if (!billingClient.isReady || retryCount >= 3) {
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    retryCount++
                    getSkuDetails(skuList,productType, onDetailsRetrieved)
                }
            }, 300)
        }
        if(productType == null){
            // Both lists stay null until their own query answers, so whichever callback runs
            // second sees the other list filled in and is the only one that reports.
            var inAppProductDetailList:MutableList<ProductDetails>? = null
            var subsProductDetailList:MutableList<ProductDetails>? = null
            val paramsInApp = buildProductQuery(skuList, BillingClient.ProductType.INAPP)
            billingClient.queryProductDetailsAsync(paramsInApp) { billingResult: BillingResult, results: QueryProductDetailsResult ->
                inAppProductDetailList = results.productDetailsList
                if(subsProductDetailList != null){
                    // Worked case: subs answers first with [B], then in-app answers with [A]; this
                    // branch appends B to A and reports [A, B] with the in-app result. Only the
                    // second callback's BillingResult reaches the caller.
                    inAppProductDetailList!!.addAll(subsProductDetailList!!)
                    onDetailsRetrieved(billingResult,inAppProductDetailList!!)
                }
            }

            val paramsSubs = buildProductQuery(skuList, BillingClient.ProductType.SUBS)
            billingClient.queryProductDetailsAsync(paramsSubs) { billingResult: BillingResult, results: QueryProductDetailsResult ->
                subsProductDetailList = results.productDetailsList
                if(inAppProductDetailList != null){
                    // The mirror case: when the in-app query answered first, the subscription list
                    // is reported first, followed by the in-app details.
                    subsProductDetailList!!.addAll(inAppProductDetailList!!)
                    onDetailsRetrieved(billingResult,subsProductDetailList!!)
                }
            }

        }else{
            val params = buildProductQuery(skuList, productType)
            billingClient.queryProductDetailsAsync(params) { billingResult: BillingResult, results: QueryProductDetailsResult ->
                onDetailsRetrieved(billingResult, results.productDetailsList)
            }
        }

        // Runs as soon as the queries are issued, not when their callbacks finish.
        retryCount = 0
    }

    /**
     * Launch the Subscription purchase flow
     * @param activity: The activity who will subscribe
     * @param productId: The product ID to subscribe
     * @param offerId:The offer Id of product
     * @param deviceId: The Device ID to identify user
     * @param listener: The listener to get the result of the purchase flow
     */
    fun launchPurchaseFlow(
        activity: Activity,
        productId: String,
        offerId: String?,
        deviceId: String,
        listener: OnPurchaseUpdatedListener
    ) {
        // This overload always queries a SUBS product, so it is meant only for subscriptions.
        val queryProductNumber = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(ProductType.SUBS)
            .build()

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(queryProductNumber))
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, queryProductDetailsResult ->
            val productDetails = queryProductDetailsResult.productDetailsList.firstOrNull { it.productId == productId }
            // Requested offer, falling back to the product's first offer
            val offerDetails = offerId?.let { id ->
                productDetails?.subscriptionOfferDetails?.firstOrNull { it.offerId == id }
            } ?: productDetails?.subscriptionOfferDetails?.firstOrNull()

            // A failed query is reported as-is, before any check on the product or offer.
            if (billingResult.responseCode != BillingResponseCode.OK) {
                listener.onPurchaseUpdated(billingResult, null)
            } else if (productDetails != null && offerDetails != null) {
                val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerDetails.offerToken)
                    .build()
                val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productDetailsParams))
                    .setObfuscatedAccountId(deviceId)
                if (offerId != null) {
                    billingFlowParamsBuilder.setObfuscatedProfileId(offerId)
                }
                val billingFlowParams = billingFlowParamsBuilder.build()
                // Set just before the launch, so the later purchasesUpdatedListener callback
                // reaches this caller.
                purchaseListener = listener
                logDebug("Launching billing flow for productId: ${productDetails.productId}, offerId: $offerId")
                billingClient.launchBillingFlow(activity, billingFlowParams)
            } else {
                // A missing product or a product without any offer is reported as
                // SERVICE_DISCONNECTED with a null purchase; the purchase screen is not opened.
                val result = BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("SKU details is null")
                    .build()
                listener.onPurchaseUpdated(result, null)
            }
        }

    }

    /**
     * Builds one Product entry per id, all with the same type, so a mixed list of in-app and
     * subscription ids needs two calls.
     */
    private fun buildProductQuery(productIds: List<String>,productType: String): QueryProductDetailsParams {
        val productsList: MutableList<Product> = productIds.map { productId ->
            Product.newBuilder()
                .setProductType(productType)
                .setProductId(productId)
                .build()
        }.toMutableList()
        return QueryProductDetailsParams.newBuilder()
            .setProductList(productsList)
            .build()
    }

    /**
     * @param listener The listener to get the result of this operation
     */
    fun startSetup(listener: BillingClientStateListener?) {
        // isReady stays false when no client exists yet, so a first call always builds and
        // connects.
        var isReady = false
        val exist = ::billingClient.isInitialized
        if (exist) {
            isReady = billingClient.isReady
        }
        // A missing or not-ready client is replaced by a new one tied to purchasesUpdatedListener;
        // this method does not end the old client.
        if (!exist || !isReady) {
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(purchasesUpdatedListener)
                .build()
        }

        // An already-connected client is kept, and no connection is started; in that case the
        // listener is not called.
        if (isReady) return
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                logDebug("Billing service connected.")
                if (result.responseCode == BillingResponseCode.OK) {
                    logDebug("In-app billing was successfully set up " + context.packageName)
                    // Checked only after a successful connection; subscriptions count as supported
                    // only when the feature check returns OK.
                    subscriptionsSupported =
                        billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingResponseCode.OK
                    logDebug("In-app billing was successfully set up $subscriptionsSupported")
                    listener?.onBillingSetupFinished(result)
                } else {
                    // On failure only a log line is written; the caller's listener is not told.
                    logError("Failed to set up In-app billing error code : ${result.responseCode} && debug message : ${result.debugMessage}")
                }
            }

            // Nothing reconnects here; calling startSetup again will build and connect a new
            // client because the old one is not ready.
            override fun onBillingServiceDisconnected() {
                logDebug("Billing service Disconnected.")
            }
        })
    }

    /**
     * Launch the purchase flow
     * @param activity: The activity who will subscribe
     * @param payload: A payload containing "issue" is bought as a one-time product, any other as a subscription
     * @param sku: The product ID to subscribe
     * @param offerToken: token of offer if available
     * @param listener: The listener to get the result of the purchase flow
     */
    fun launchPurchaseFlow(
        activity: Activity,
        payload: String,
        sku: String,
        listener: OnPurchaseUpdatedListener,
        offerToken: String? = null
    ) {
        // The check ignores case, so a payload of "Issue-42" buys an INAPP product, while
        // "monthly" buys a SUBS one.
        val productType = if(payload.contains("issue",true)) BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
        val queryProductNumber = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku)
            .setProductType(productType)
            .build()

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(queryProductNumber))
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, queryProductDetailsResult ->
            val productDetailsList = queryProductDetailsResult.productDetailsList
            if (billingResult.responseCode != BillingResponseCode.OK) {
                listener.onPurchaseUpdated(billingResult, null)
            } else if (productDetailsList.isEmpty()) {
                val result = BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("SKU details is null")
                    .build()
                listener.onPurchaseUpdated(result, null)
            } else {
                // Only the first returned product is used. For in-app products
                // subscriptionOfferDetails is null, so unless a token is given no offer token is
                // set.
                val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetailsList.first())
                // Given offer token, else the first offer of the product
                (offerToken ?: productDetailsList.first().subscriptionOfferDetails?.first()?.offerToken)?.let {
                    productDetailsParamsBuilder.setOfferToken(it)
                }
                val productDetailsParamsList = listOf(productDetailsParamsBuilder.build())
                logDebug("Launching purchase $sku")
                // Takes over the stored listener for this flow, replacing any earlier caller.
                purchaseListener = listener
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()
                billingClient.launchBillingFlow(activity, billingFlowParams)
            }
        }
    }

    /**
     * Play calls this after every purchase flow. OK results that carry purchases are checked one
     * by one in handlePurchase, while cancels and failures reach the stored listener with a null
     * purchase.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        // An OK result with a null purchase list does not match here and is logged and reported
        // like a failure.
        if (responseCode == BillingResponseCode.OK && purchases != null) {
            logDebug("Purchases validated : [${purchases.joinToString("") { it.originalJson }}]")
            for (purchase in purchases) {
                handlePurchase(billingResult,purchase)
            }
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            logDebug("Purchase canceled - Response: $debugMessage")
            purchaseListener?.onPurchaseUpdated(billingResult, null)
        } else {
            logError("Purchase failed. Result code: $responseCode. Response: $debugMessage")
            purchaseListener?.onPurchaseUpdated(billingResult, null)
        }
    }

    /**
     * Checks the purchase's original JSON against its signature with the stored key. The caller's
     * BillingResult is passed on unchanged, so an OK code with a null purchase means the check
     * failed or the JSON could not be parsed.
     */
    fun handlePurchase(billingResult: BillingResult, purchase: Purchase){
        val signature = purchase.signature
        val purchaseData = purchase.originalJson
        val expectedSku = purchase.purchaseTime
        logDebug("Successful resultcode from purchase activity.")
        logDebug("Purchase data: $purchaseData")
        logDebug("Data signature: $signature")
        logDebug("Expected item : $expectedSku")
        try {
            // Used only in the failure log message; a purchase with an empty product list would
            // throw here, and only JSONException is caught below.
            val successSku = purchase.products.first()
            if (Security.verifyPurchase(
                    signatureBase64,
                    purchaseData,
                    signature
                )
            ) {
                logDebug("Purchase signature successfully verified.")
                purchaseListener?.onPurchaseUpdated(billingResult, purchase)
            } else {
                logError("Purchase signature verification FAILED for sku $successSku")
                // The purchase is withheld from the listener when verification fails, so callers
                // must not treat the OK code alone as success.
                purchaseListener?.onPurchaseUpdated(billingResult,null)
            }
        } catch (e: JSONException) {
            logError("Failed to parse purchase data.")
            e.printStackTrace()
            purchaseListener?.onPurchaseUpdated(billingResult,null)
        }
    }

    protected fun logDebug(msg: String) {
        // All messages from this class share the class-name tag.
        Log.d(TAG, msg)
    }

    protected fun logError(msg: String) {
        // Error messages get a fixed prefix so billing failures can be found easily in the log.
        Log.e(TAG, "In-app billing error: $msg")
    }

    companion object {
        /**
         * Uses the simple class name, which gives "MyBillingImpl" as the log tag.
         */
        private val TAG = MyBillingImpl::class.java.simpleName
    }
}
