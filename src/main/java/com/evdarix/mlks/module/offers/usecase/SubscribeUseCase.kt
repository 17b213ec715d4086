/*
 * Starts the purchase of an offer from an Activity. Results come back through the listener's four
 * callbacks, and each one is handed the offer involved.
 */
package com.evdarix.mlks.module.offers.usecase

import android.app.Activity
import com.evdarix.mlks.module.offers.model.OfferDetails

/** Buys one offer; the listener hears how it ended. */
interface SubscribeUseCase {
    operator fun invoke(activity: Activity, offerDetails: OfferDetails, listener: SubscribeUseCaseListener)

    interface SubscribeUseCaseListener {
        fun onAccountCancelled(offerDetails: OfferDetails)
        fun onPurchaseCancelled(offerDetails: OfferDetails)
        fun onPurchaseFailed(offerDetails: OfferDetails)
        fun onPurchaseSuccess(offerDetails: OfferDetails)
    }
}
