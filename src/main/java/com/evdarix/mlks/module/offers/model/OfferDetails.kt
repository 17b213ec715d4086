/*
 * Converts each subscription offer of a Play Billing product into an OfferDetails, splitting the
 * offer's pricing phase list into an optional free trial, a first paid phase and an optional final
 * phase. Phases are taken from a mutable copy, so the trial is removed before the first phase is
 * read. A product with no subscription offers yields an empty list.
 */
package com.evdarix.mlks.module.offers.model

import com.android.billingclient.api.ProductDetails
import com.evdarix.mlks.module.offers.model.OfferDetails.PricingPhase
import java.util.UUID

internal fun ProductDetails.toOfferDetailsList(
    termId: String,
    termTitle: String,
    termDescription: String,
    includedTitles: List<String>,
    purchaseList: List<Pair<String, String?>>
) = subscriptionOfferDetails?.map { details ->
    val pricingPhases = details.pricingPhases.pricingPhaseList.toMutableList()

    // A leading free phase is treated as a free trial
    val freeTrialPricingPhase = if (pricingPhases.first().priceAmountMicros == 0L) {
        // Removing the free phase moves the next phase to index 0 for the first paid phase below;
        // if the period can't be mapped, the trial is dropped but the phase stays removed.
        val it = pricingPhases.removeAt(0)
        PricingPhase.Period.from(it.billingPeriodLowest)?.let { period ->
            PricingPhase(
                priceCurrencyCode = it.priceCurrencyCode,
                priceAmountMicros = it.priceAmountMicros,
                formattedPrice = null,
                billingPeriod = period,
                billingCycleCount = null
            )
        }
    } else null

    // Takes whichever phase now leads the list; its period must map to a Period, since !! throws
    // otherwise.
    val it = pricingPhases.removeAt(0)
    val firstPricingPhase = PricingPhase(
        priceCurrencyCode = it.priceCurrencyCode,
        priceAmountMicros = it.priceAmountMicros,
        formattedPrice = it.formattedPrice,
        billingPeriod = PricingPhase.Period.from(it.billingPeriodLowest)!!,
        billingCycleCount = if (it.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING) {
            // The cycle count is kept only for finite recurring phases; other recurrence modes get
            // null.
            it.billingCycleCount
        } else null
    )

    // Only the last remaining phase is taken, so phases in between are dropped: [free, intro, mid,
    // regular] gives trial=free, pricingPhase=intro, additional=regular, and mid is ignored.
    val secondPricingPhase = if (pricingPhases.size > 0) {
        pricingPhases.removeAt(pricingPhases.size - 1).let {
            PricingPhase.Period.from(it.billingPeriodLowest)
                ?.let { period ->
                    PricingPhase(
                        priceCurrencyCode = it.priceCurrencyCode,
                        priceAmountMicros = it.priceAmountMicros,
                        formattedPrice = it.formattedPrice,
                        billingPeriod = period,
                        billingCycleCount = if (it.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING) {
                            it.billingCycleCount
                        } else null
                    )
                }
        }
    } else null
    // offerId is a fresh random UUID on every call, so rebuilding the list gives the same offer a
    // new id; isCurrent needs both product id and offer id to match a purchase pair.
    OfferDetails(
        offerId = UUID.randomUUID().toString(),
        termId = termId,
        productId = productId,
        termTitle = termTitle,
        termDescription = termDescription,
        basePlanId = details.basePlanId,
        offerSubId = details.offerId,
        offerToken = details.offerToken,
        offerTags = details.offerTags,
        freeTrialPricingPhase = freeTrialPricingPhase,
        pricingPhase = firstPricingPhase,
        additionalPricingPhase = secondPricingPhase,
        included = includedTitles,
        isCurrent = purchaseList.any { offer -> offer.first == productId && offer.second == details.offerId },
    )
}.orEmpty()
