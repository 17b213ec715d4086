/*
 * Runs a Google Play subscription purchase for an offer and then registers it with the backend.
 * invoke first makes sure the device id has been updated from the Google account, and waits on a
 * context listener when an update is needed. startPurchaseFlow then launches billing,
 * acknowledgeThenPurchase acknowledges the purchase when needed, and launchPurchaseCoroutine sends
 * a purchase_with_term request, refreshes rights and reports success. Every outcome reaches the
 * caller through the SubscribeUseCaseListener callbacks and not through a return value.
 */
package com.evdarix.mlks.module.offers.usecase

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.MyBillingImpl
import com.evdarix.lib.mlkc.utilities.purchase.callbacks.OnPurchaseUpdatedListener
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.offers.model.OfferDetails
import com.evdarix.networking.v4.api.client.APIV4RestClient
import com.evdarix.networking.v4.createAuthParam
import com.evdarix.networking.v4.model.dto.base.RequestParamsV4
import com.evdarix.networking.v4.model.dto.purchase.PurchaseWithTermRequestParams
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SubscribeUseCaseImpl @Inject constructor(
    private val billing: MyBillingImpl,
    private val kcContext: KCContext,
    private val application: KSApplication,
) : SubscribeUseCase {

    companion object {
        private val TAG = SubscribeUseCaseImpl::class.java.simpleName
    }

    init {
        // Billing setup is started once, when the use case is built, ahead of any purchase flow.
        billing.startSetup(null)
    }

    override fun invoke(
        activity: Activity,
        offerDetails: OfferDetails,
        listener: SubscribeUseCase.SubscribeUseCaseListener,
    ) {
        // The listener is registered before the update is triggered so that the finish or failure
        // event cannot be missed. Both of those callbacks remove it again, so it reacts to a
        // single update.
        kcContext.addListener(object : KCUpdateDeviceIdFromGoogleAccountOperation.ContextListener {
            override fun contextDidFailToUpdateDeviceIdFromGoogleAccount(
                operation: KCUpdateDeviceIdFromGoogleAccountOperation,
                callback: () -> Unit,
            ) {
                // A failed device id update is reported as a cancelled account step, and no
                // purchase is attempted.
                listener.onAccountCancelled(offerDetails)
                callback()

                kcContext.removeListener(this)
            }

            override fun contextDidFinishUpdatingDeviceIdFromGoogleAccount(
                operation: KCUpdateDeviceIdFromGoogleAccountOperation,
                callback: () -> Unit,
            ) {
                // The purchase resumes only after the update has finished, so startPurchaseFlow
                // reads the updated device id.
                startPurchaseFlow(activity, offerDetails, listener)
                callback()

                kcContext.removeListener(this)
            }

            override fun contextWillStartUpdatingDeviceIdFromGoogleAccount(
                operation: KCUpdateDeviceIdFromGoogleAccountOperation,
                callback: () -> Unit,
            ) {
                // The start event is only acknowledged. The purchase waits for the finish or
                // failure callback.
                callback()
            }
        })

        // A true result leaves the purchase to the listener above. Otherwise no update runs and
        // the purchase starts at once.
        if (kcContext.updateDeviceIdFromGoogleAccountIfNeeded()) return

        startPurchaseFlow(activity, offerDetails, listener)
    }

    private fun startPurchaseFlow(
        activity: Activity,
        offerDetails: OfferDetails,
        listener: SubscribeUseCase.SubscribeUseCaseListener,
    ) {
        val productId = offerDetails.productId
        val offerId = offerDetails.offerSubId
        val deviceId = kcContext.settings.getDeviceId(kcContext)

        billing.launchPurchaseFlow(
            activity,
            productId,
            offerId,
            deviceId,
            object : OnPurchaseUpdatedListener {
                override fun onPurchaseUpdated(result: BillingResult, purchase: Purchase?) {
                    Log.d(TAG, "onPurchaseUpdated: ${result.responseCode}, ${result.debugMessage}")

                    // ITEM_ALREADY_OWNED is handled like OK, so a purchase that is already owned
                    // is still acknowledged and sent to the backend.
                    when (result.responseCode) {
                        BillingClient.BillingResponseCode.OK,
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            if (purchase != null) {
                                acknowledgeThenPurchase(activity, offerDetails, purchase, listener)
                            } else {
                                // When the update carries no Purchase, the existing one is looked
                                // up by product id. If none is found, the listener is never
                                // called.
                                billing.getPurchaseFromSku(
                                    null,
                                    productId
                                ) { purchaseFromSku ->
                                    if (purchaseFromSku != null) {
                                        acknowledgeThenPurchase(
                                            activity,
                                            offerDetails,
                                            purchaseFromSku,
                                            listener
                                        )
                                    }
                                }
                            }
                        }
                        // A user cancel in the billing UI is reported separately from a failure.
                        BillingClient.BillingResponseCode.USER_CANCELED -> {
                            listener.onPurchaseCancelled(offerDetails)
                        }
                        else -> {
                            listener.onPurchaseFailed(offerDetails)
                        }
                    }
                }
            }
        )
    }

    private fun acknowledgeThenPurchase(
        activity: Activity,
        offerDetails: OfferDetails,
        purchase: Purchase,
        listener: SubscribeUseCase.SubscribeUseCaseListener,
    ) {
        // Purchases that are already acknowledged go straight to backend registration.
        if (purchase.isAcknowledged) {
            launchPurchaseCoroutine(activity, offerDetails, purchase, listener)
        } else {
            billing.acknowledgeAsync(purchase) { result ->
                handleAcknowledgeResult(activity, offerDetails, purchase, listener, result)
            }
        }
    }

    private fun handleAcknowledgeResult(
        activity: Activity,
        offerDetails: OfferDetails,
        purchase: Purchase,
        listener: SubscribeUseCase.SubscribeUseCaseListener,
        result: BillingResult,
    ) {
        // The acknowledgement result is handled like the purchase result, except for
        // USER_CANCELED.
        when (result.responseCode) {
            BillingResponseCode.OK, BillingResponseCode.ITEM_ALREADY_OWNED -> {
                launchPurchaseCoroutine(activity, offerDetails, purchase, listener)
            }
            // USER_CANCELED during acknowledgement reports nothing to the listener.
            BillingResponseCode.USER_CANCELED -> {
            }
            else -> {
                listener.onPurchaseFailed(offerDetails)
            }
        }
    }

    private fun launchPurchaseCoroutine(
        activity: Activity,
        offerDetails: OfferDetails,
        purchase: Purchase,
        listener: SubscribeUseCase.SubscribeUseCaseListener,
    ) {
        // This cast is a precondition. A non-KSRootActivity throws ClassCastException here, before
        // the try block below.
        activity as KSRootActivity

        val kcContext = activity.kcContext
        val context = activity.application.applicationContext
        // The apiConfiguration comes from the application context, which must be a KSApplication.
        val configuration = (context as KSApplication).dependencies.apiConfiguration

        // The try covers only the launch call. Exceptions thrown inside the launched coroutines
        // are not caught here.
        try {
            CoroutineScope(Dispatchers.Main).launch {
                // A missing point-of-sale id is sent as an empty string, and so is a missing
                // payment provider below.
                val pointOfSaleId = configuration.kioskPointOfSaleMid ?: ""
                val authParams = createAuthParam(configuration)
                val offer = offerDetails
                val term = offer.termId
                // The free phase price is used when present, and otherwise the following phase
                // price. For example, an offer with a free trial sends the trial phase price.
                val price = offer.phaseFree ?: offer.phaseFollowing
                val priceWithoutTax = price.formattedPriceForAPI
                val deviceId = kcContext.settings.getDeviceId(kcContext)
                val paymentServiceProvider =
                    kcContext.settings.paymentServiceProvider ?: ""
                val params = PurchaseWithTermRequestParams(
                    pointOfSaleId,
                    authParams,
                    offerDetails.productId,
                    purchase.purchaseToken,
                    term,
                    priceWithoutTax,
                    deviceId,
                    paymentServiceProvider
                )
                val purchaseWithTerm = RequestParamsV4(
                    method = "purchase_with_term",
                    id = UUID.randomUUID().toString(),
                    params = params
                )

                // The backend call, the rights refresh and the success callback run in that order
                // on the IO dispatcher. The listener is therefore called off the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    APIV4RestClient.purchaseWithTerm(purchaseWithTerm)

                    val rightsRepository = application.dependencies.rightsRepository
                    // refreshRights runs in the invalidate callback, so the refresh follows the
                    // invalidation.
                    rightsRepository.invalidate { rightsRepository.refreshRights() }

                    listener.onPurchaseSuccess(offerDetails)
                }
            }
        } catch (exception: Exception) {
            Log.e("BILLING", exception.message, exception)
        }
    }
}
