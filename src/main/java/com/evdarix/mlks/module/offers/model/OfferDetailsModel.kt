package com.evdarix.mlks.module.offers.model

import com.android.billingclient.api.ProductDetails
import java.math.BigDecimal

/**
 * One Play subscription offer of a term: the base plan or a promotional offer, with its pricing
 * phases (free trial, the first paid phase, and a final phase) and the covers it includes.
 */
data class OfferDetails(
    val offerId: String,
    val termId: String,
    val productId: String,
    val termTitle: String,
    val termDescription: String,
    val basePlanId: String,
    val offerSubId: String?,
    val offerToken: String,
    val offerTags: List<String>?,
    val freeTrialPricingPhase: PricingPhase?,
    val pricingPhase: PricingPhase,
    val additionalPricingPhase: PricingPhase?,
    val included: List<String>?,
    val isCurrent: Boolean,
    val selected: Boolean = false,
) {
    val uniqueId: String get() = offerId
    val name: String get() = termTitle
    val description: String get() = termDescription
    val includedTitles: List<String>? get() = included
    /** The user's Play purchase is this very offer. */
    val owned: Boolean get() = isCurrent
    val phaseFree: PricingPhase? get() = freeTrialPricingPhase
    val phaseFollowing: PricingPhase get() = pricingPhase
    val phaseFinal: PricingPhase? get() = additionalPricingPhase

    data class PricingPhase(
        val priceCurrencyCode: String,
        val priceAmountMicros: Long,
        val formattedPrice: String?,
        val billingPeriod: Period,
        val billingCycleCount: Int?,
    ) {
        /** How many times the phase is billed; null when it renews without end. */
        val billingRecurrence: Int? get() = billingCycleCount

        /** The amount as the API takes it: a plain decimal, 4990000 micros giving "4.99". */
        val formattedPriceForAPI: String
            get() = BigDecimal.valueOf(priceAmountMicros, 6).stripTrailingZeros().toPlainString()

        /** A billing period: [value] times [unit]. */
        data class Period(val unit: Unit, val value: Int) {
            /** In increasing length, so sorting by unit sorts short periods first. */
            enum class Unit { DAY, WEEK, MONTH, TRIMESTER, SEMESTER, YEAR }

            companion object {
                /**
                 * Reads a one-unit ISO 8601 period ("P7D", "P1W", "P3M", "P1Y"); 3 and 6 months are
                 * a trimester and a semester, whole years of months are years. Null otherwise.
                 */
                fun from(period: String?): Period? {
                    if (period == null || period.length < 3 || period[0] != 'P') return null
                    val value = period.substring(1, period.length - 1).toIntOrNull() ?: return null
                    return when (period.last()) {
                        'D' -> Period(Unit.DAY, value)
                        'W' -> Period(Unit.WEEK, value)
                        'M' -> when {
                            value == 3 -> Period(Unit.TRIMESTER, 1)
                            value == 6 -> Period(Unit.SEMESTER, 1)
                            value % 12 == 0 -> Period(Unit.YEAR, value / 12)
                            else -> Period(Unit.MONTH, value)
                        }
                        'Y' -> Period(Unit.YEAR, value)
                        else -> null
                    }
                }
            }
        }
    }
}

/** The phase's billing period in its lowest unit ("P1Y2M" gives "P14M"). */
internal val ProductDetails.PricingPhase.billingPeriodLowest: String?
    get() = PeriodTransformer.toLowestUnit(billingPeriod)
