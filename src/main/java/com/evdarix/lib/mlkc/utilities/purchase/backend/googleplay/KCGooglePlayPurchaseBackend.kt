/*
 * Adapts Google Play Billing to KCIPurchaseBackend, turning billing results into callbacks on the
 * single listener set with setListener. initialize creates a MyBillingImpl and starts its
 * connection; when setup finishes it reports success and immediately runs restoreTransactions.
 * purchase launches the purchase flow; confirmPurchase acknowledges subscriptions or consumes
 * in-app items; retrievePrices maps product details to PriceInfo. Restore gathers in-app and
 * subscription purchases and uploads them to the server as a Base64 JSON receipt through an
 * enqueued API request. billing stays null until initialize runs, so the other calls do nothing
 * before it, except retrievePrices, which dereferences billing directly and must only follow
 * initialize.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay

import android.app.Activity
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.general.KCJSON
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackend
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackend.PriceInfo
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackendListener
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.models.Restore
import com.evdarix.lib.mlkc.utilities.purchase.callbacks.OnPurchaseUpdatedListener
import java.util.Collections

/**
 * The constructor only stores the context, activity and public key; no billing connection exists
 * until initialize is called.
 */
class KCGooglePlayPurchaseBackend(
    mKCCtx: KCContext,
    activity: Activity,
    appPublicKey: String) : KCIPurchaseBackend
{
    companion object {
        private val TAG = KCGooglePlayPurchaseBackend::class.java.simpleName

    }

    private val context: KCContext
    private val publicKey: String
    // Null until startBillingSetup runs, and replaced by a new instance on every call to it.
    private var billing: MyBillingImpl? = null
    // Most callbacks are sent with a safe call, so with no listener those results are dropped, but
    // the upload callbacks in uploadRestoredPurchases dereference it directly and need it set.
    private var listener: KCIPurchaseBackendListener? = null
    // Mutable so setActivity can swap it; purchase launches its flow with the activity held at
    // call time.
    private var activity: Activity
    

    init {
        context = mKCCtx
        this.publicKey = appPublicKey
        this.activity = activity
        Log.d(TAG, "Init with public key: $appPublicKey")
    }

    private fun notifyPricesRetrieved(prices: Map<String, KCIPurchaseBackend.PriceInfo>) {
        Log.i(TAG, "Prices retrieved: $prices")

        listener?.onPricesRetrieved(prices)
    }

    // Builds the same success payload as the normal purchase path: the purchase token as
    // "receipt", the message, and result code 0.
    fun notifyPurchaseSuccess(purchase: Purchase, msg: String, payload: String, productIdentifier: String) {
        val info: MutableMap<String, String> = HashMap()
        info["receipt"] = purchase.purchaseToken
        info["message"] = msg
        listener?.onPurchaseSuccess(payload, productIdentifier, 0, info)
    }

    // Serializes the restores to JSON, takes the UTF-8 bytes and Base64-encodes them with DEFAULT
    // flags, which insert line breaks; the server's answer maps to restore result 1 on failure and
    // 0 on success.
    fun uploadRestoredPurchases(restores: MutableList<Restore>) {
        val json = KCJSON.toJSON(restores)
        val bytes = json.toByteArray()
        val strReceiptBase64 = Base64.encodeToString(bytes, Base64.DEFAULT)
        val operation: KCAPIRequestOperation =
            KCAPIRequestOperation(context, "purchase", "restore")
        operation.addParam("payment_service_provider", context.settings.paymentServiceProvider)
        operation.addParam("device_id", context.settings.getDeviceId(context))
        operation.addParam("receipt", strReceiptBase64)
        operation.setListener(object : KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response> {
            override fun onFailure(
                operation: KCAPIRequestOperation,
                error: KCBaseOperation.Error
            ) {
                // Requires a listener; with none set this throws when the request fails.
                listener!!.onRestoreTransactionsResult(1)
            }

            override fun onSuccess(
                operation: KCAPIRequestOperation,
                response: KCAPIRequestOperation.Response
            ) {
                listener!!.onRestoreTransactionsResult(0)
            }
        })
        // The request runs later, so the restore outcome arrives through the listener above, not
        // on return.
        context.enqueueOperation(operation)
    }

    fun startBillingSetup(){
        Log.d(TAG, "Creating IAB helper.")
        billing = MyBillingImpl(activity, publicKey)
        Log.d(TAG, "Start in-app setup")
        billing!!.startSetup(object : BillingClientStateListener {
            // Called whatever the result's response code is, so any finished setup is reported as
            // initialization success with its debug message, and owned purchases are restored
            // right after.
            override fun onBillingSetupFinished(result: BillingResult) {
                Log.d(TAG, "Setup successful. Querying inventory.")
                listener?.onInitializeSuccess(Collections.singletonMap("message", result.debugMessage))
                restoreTransactions()
            }

            // A lost connection is only logged; nothing here reconnects.
            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected")
            }
        })
    }

    //
    // Section KCIPurchaseBackend
    //

    override fun confirmPurchase(payload: String, productIdentifier: String) {
        Log.d(TAG, "Manager.confirmPurchase($payload, $productIdentifier) ...")

        val skuList = ArrayList<String>()
        skuList.add(productIdentifier)

        // A payload containing "term" in any case selects the subscription path, for example
        // "Long-Term" gives SUBS; every other payload is treated as an in-app product.
        if(payload.contains("term", true)){
            billing?.getPurchaseFromSku(BillingClient.ProductType.SUBS, productIdentifier) { purchase ->
                val billingImpl = billing
                // billing is a var read from an async callback, so it is copied to a local val
                // before use.
                if (purchase != null && billingImpl != null) {

                    // Subscriptions are acknowledged rather than consumed; only an OK response
                    // counts as confirmation.
                    billingImpl.acknowledgeAsync(purchase) {billingResult ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                        {
                            Log.d(TAG, "Purchase Consumed Successfully")
                            listener?.onPurchaseConfirmSuccess(payload, productIdentifier, Collections.singletonMap("message", "Purchase Consumed Successfully"))
                        } else {
                            Log.e(TAG, "Failed to acknowledge purchase user is going to be refunded")
                            listener?.onPurchaseConfirmFailure(payload, productIdentifier,Collections.singletonMap("message", "Failed to acknowledge purchase user is going to be refunded"))
                        }
                    }
                } else {
                    // No owned subscription was found for the identifier, or billing is gone, so
                    // confirmation fails.
                    listener?.onPurchaseConfirmFailure(payload, productIdentifier,Collections.singletonMap("message", "Failed to acknowledge purchase user is going to be refunded"))
                }
            }
        } else{
            //consume purchase
            billing?.getPurchaseFromSku(BillingClient.ProductType.INAPP, productIdentifier){ purchase ->
                var errorMessage = ""
                if (purchase != null) {
                    // The setting decides whether in-app items are consumed on confirmation.
                    if(context.settings.isConsumeInAppPurchase) {
                        billing!!.consumeAsync(purchase){ billingResult, _ ->
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                            {
                                Log.d(TAG, "Purchase Consumed Successfully")
                                listener?.onPurchaseConfirmSuccess(payload, productIdentifier, Collections.singletonMap("message", "Purchase Consumed Successfully"))
                            } else {
                                errorMessage = "Error when Consuming purchase:"
                                Log.e(TAG, errorMessage)
                                listener?.onPurchaseConfirmFailure(payload, productIdentifier, Collections.singletonMap("message", errorMessage))
                            }
                        }
                    } else {
                        // With consuming disabled the purchase is still reported as confirmed,
                        // carrying this message.
                        errorMessage = "Consume for inApp purchases is disable. Skipping it."
                        Log.i(TAG, errorMessage)
                        listener?.onPurchaseConfirmSuccess(payload, productIdentifier, Collections.singletonMap("message", errorMessage))
                    }
                } else {
                    // No owned in-app purchase matches the identifier, so there is nothing to
                    // consume.
                    errorMessage = "Item not owned cannot be consumed to confirm purchase."
                    Log.e(TAG, errorMessage)
                    listener?.onPurchaseConfirmFailure(payload, productIdentifier,Collections.singletonMap("message", errorMessage))
                }

            }
        }
    }

    // Ends the billing connection but keeps the reference; a later initialize creates a fresh
    // instance.
    override fun destroy() {
        billing?.endConnection()
    }

    override fun getPaymentServiceProviderSlug(): String {
        // Identifies this backend as the Google Play provider.
        return "google-play"
    }

    override fun initialize() {
        startBillingSetup()
    }

    override fun purchase(payload: String, productIdentifier: String) {
        Log.d(TAG, "Backend.purchase($payload, $productIdentifier) ...")
        billing?.launchPurchaseFlow(
            activity,
            payload,
            productIdentifier,
            object : OnPurchaseUpdatedListener {
                override fun onPurchaseUpdated(result: BillingResult, purchase: Purchase?) {

                    // An already-owned item is reported as a purchase success, using the purchase
                    // from the result when present.
                    if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        Log.e(TAG, "Item Already OWNED ")
                        if (purchase != null) {
                            notifyPurchaseSuccess(purchase, "Item Already OWNED ", payload, productIdentifier)
                        } else {
                            // Without a purchase in the result, the owned purchase is looked up by
                            // identifier with no product type; success is reported only if one is
                            // found.
                            billing?.getPurchaseFromSku(null, productIdentifier){ purchase1 ->
                                if (purchase1 != null) {
                                    notifyPurchaseSuccess(purchase1, "Item Already OWNED ", payload, productIdentifier)
                                }
                            }
                        }
                    }


                    // A null purchase means the flow produced nothing, such as an error or cancel;
                    // the billing debug message is passed on with result code 1.
                    if (purchase == null) {
                        val errorMessage = "Google Play purchase error: ${result.debugMessage}"
                        Log.e(TAG, errorMessage)
                        listener?.onPurchaseFailure(
                            payload,
                            productIdentifier,
                            1,
                            Collections.singletonMap("message", errorMessage)
                        )
                        return
                    }

                    // Only the first product of the purchase is compared; first() throws if the
                    // purchase lists no products.
                    if(productIdentifier != purchase.products.first()){
                        val errorMessage = "Google Play returned wrong sku: ${purchase.products.first()} shouldbe $productIdentifier"
                        Log.e(TAG, errorMessage)
                        listener?.onPurchaseFailure(
                            payload,
                            productIdentifier,
                            1,
                            Collections.singletonMap("message", errorMessage)
                        )
                        return
                    }

                    val infoMessage = "Google Play purchase success: ${purchase.originalJson}"
                    Log.i(TAG, infoMessage)

                    // The purchase token is sent as the receipt, with code 0 for success.
                    val info: MutableMap<String, String> = HashMap()
                    info["receipt"] = purchase.purchaseToken
                    info["message"] = infoMessage

                    listener?.onPurchaseSuccess(payload, productIdentifier, 0, info)

                }
            }
        )
    }

    // Restores are built in nested queries: subscriptions are queried inside the in-app callback,
    // so both lists are complete before the outcome is decided.
    override fun restoreTransactions() {



        billing?.getPurchases(BillingClient.ProductType.INAPP) { inAppPurchasesResult, purchasesList ->
            val restores: ArrayList<Restore> = ArrayList()
            for (purchase in purchasesList) {

                // In-app purchases are tagged "item" and carry their token and first product
                // identifier.
                restores.add(
                    Restore(
                        "item",
                        purchase.purchaseToken,
                        purchase.products.first()
                    )
                )

            }

            billing?.getPurchases(BillingClient.ProductType.SUBS) { subPurchasesResult, subPurchasesList ->
                for (sPurchase in subPurchasesList) {

                    // Subscriptions share the same restores list, tagged "subscription".
                    restores.add(
                        Restore(
                            "subscription",
                            sPurchase.purchaseToken,
                            sPurchase.products.first()
                        )
                    )

                }

                // Both queries OK with two purchases found uploads them, and the server decides 0
                // or 1; both OK with none found gives 2; if either query fails the result is 1 and
                // nothing is uploaded, even purchases the other query returned.
                if(inAppPurchasesResult.responseCode == BillingClient.BillingResponseCode.OK && subPurchasesResult.responseCode == BillingClient.BillingResponseCode.OK){
                    if(restores.isNotEmpty()){
                        uploadRestoredPurchases(restores)
                    } else {
                        listener?.onRestoreTransactionsResult(2)
                    }

                }else {
                    // The failing response codes are collected into one message that is only
                    // logged; the listener gets just the code.
                    var errorMessage = ""
                    if(inAppPurchasesResult.responseCode != BillingClient.BillingResponseCode.OK)
                        errorMessage += "Error when restoring In App transactions: ${inAppPurchasesResult.responseCode} "
                    if(subPurchasesResult.responseCode != BillingClient.BillingResponseCode.OK)
                        errorMessage += "Error when restoring Subscription transactions: ${subPurchasesResult.responseCode} "
                    Log.e(TAG, errorMessage)
                    listener?.onRestoreTransactionsResult(1)
                }
            }


        }
    }

    // Requires initialize to have run, since billing is dereferenced directly.
    override fun retrievePrices(productIdentifiers: Collection<String>) {
        val skuList = ArrayList<String>()
        skuList.addAll(productIdentifiers)
        Log.d(TAG, "Querying inventory to retrieve prices of: $skuList.")
        billing!!.getSkuDetails(skuList, null) { billingResult, skuDetails ->
            if (billing == null) return@getSkuDetails
            val result: MutableMap<String, PriceInfo> = HashMap()
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Each requested identifier is matched against the returned details by product id
                // with a linear scan.
                for (identifier in productIdentifiers) {
                    var productSku : ProductDetails? = null
                    for(sku in skuDetails){
                        if (sku.productId == identifier) {
                            productSku = sku
                            break
                        }
                    }
                    if (productSku != null) {
                        val info = PriceInfo()
                        // One-time prices come in micros, so 1990000 micros becomes 1.99.
                        productSku.oneTimePurchaseOfferDetails?.let {
                            info.priceCurrency = it.priceCurrencyCode
                            info.priceString = it.formattedPrice
                            info.priceValue = it.priceAmountMicros * 1e-06
                            info.valid = true

                        }
                        // For subscriptions the first pricing phase of the first offer is used;
                        // when both offer kinds are present this overrides the one-time values set
                        // above, and first() throws on an empty list.
                        productSku.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.let {
                            info.priceCurrency = it.priceCurrencyCode
                            info.priceString = it.formattedPrice
                            info.priceValue = it.priceAmountMicros * 1e-06
                            info.valid = true
                        }
                        // A matched product is stored even when it has no offer details, leaving
                        // PriceInfo's initial values.
                        result[identifier] = info
                    }
                }
                // Requested identifiers with no matching details get a placeholder: "?" as the
                // price string, -1.0 as the value, and valid false.
                for (identifier in productIdentifiers) {
                    if (!result.containsKey(identifier)) {
                        val info = PriceInfo()
                        info.priceCurrency = null
                        info.priceString = "?"
                        info.priceValue = -1.0
                        info.valid = false
                        result[identifier] = info
                    }
                }
                notifyPricesRetrieved(result)
            } else {
                // On a failed query the map is still empty, so the listener receives no entries at
                // all rather than placeholders.
                notifyPricesRetrieved(result)
            }
        }
    }

    override fun setActivity(activity : Activity) {
        // Only affects purchase flows launched after this call.
        this.activity = activity
    }

    // Passing null detaches the listener, so the results the class sends with a safe call are
    // dropped.
    override fun setListener(listener: KCIPurchaseBackendListener?) {
        this.listener = listener
    }

    //
    // End section KCIPurchaseBackend
    //
}
