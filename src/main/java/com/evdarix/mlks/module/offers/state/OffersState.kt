package com.evdarix.mlks.module.offers.state

import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.mlks.models.KSOffersMarketingItem
import com.evdarix.mlks.module.offers.model.OfferDetails
import com.evdarix.mlks.module.offers.model.Terms

/**
 * What the offers screen shows. Loading and LoadingError carry no offers; the other states carry
 * the offers and the screen around them, and [loading] is true while a subscription runs.
 */
sealed class OffersState(
    val canSignIn: Boolean = false,
    val offerDetailsList: List<OfferDetails> = emptyList(),
    val member: KCMember? = null,
    val marketingItemList: List<KSOffersMarketingItem> = emptyList(),
    val terms: Terms? = null,
    val loading: Boolean = false,
) {
    /** One-shot outcomes, each shown once as a snackbar. */
    enum class OffersEvent { LoadingError, AccountCancelled, SubscribeCancelled, SubscribeError, SubscribeSuccess }

    object Loading : OffersState(loading = true)

    object LoadingError : OffersState()

    class LoadingSuccess(
        canSignIn: Boolean,
        offerDetailsList: List<OfferDetails>,
        member: KCMember?,
        marketingItemList: List<KSOffersMarketingItem>,
        terms: Terms?,
    ) : OffersState(canSignIn, offerDetailsList, member, marketingItemList, terms)

    class SubscribeLoading(
        canSignIn: Boolean,
        offerDetailsList: List<OfferDetails>,
        member: KCMember?,
        marketingItemList: List<KSOffersMarketingItem>,
        terms: Terms?,
    ) : OffersState(canSignIn, offerDetailsList, member, marketingItemList, terms, loading = true)

    /** A subscription of [offerDetails] ended without a purchase ([event] says why). */
    class SubscribeError(
        base: OffersState,
        val event: OffersEvent,
        val offerDetails: OfferDetails,
    ) : OffersState(base.canSignIn, base.offerDetailsList, base.member, base.marketingItemList, base.terms)

    /** [offerDetails] was bought and registered. */
    class SubscribeSuccess(
        base: OffersState,
        val offerDetails: OfferDetails,
    ) : OffersState(base.canSignIn, base.offerDetailsList, base.member, base.marketingItemList, base.terms)

    private val hasOffers: Boolean get() = this !is Loading && this !is LoadingError

    /** The same screen with [list]; null while loading or subscribing. */
    fun toLoadingSuccess(list: List<OfferDetails>): LoadingSuccess? =
        if (hasOffers && !loading) LoadingSuccess(canSignIn, list, member, marketingItemList, terms) else null

    /** The same screen with a subscription running; null while there are no offers. */
    fun toSubscribeLoading(): SubscribeLoading? =
        if (hasOffers) SubscribeLoading(canSignIn, offerDetailsList, member, marketingItemList, terms) else null

    fun toSubscribeError(event: OffersEvent, offerDetails: OfferDetails): SubscribeError? =
        if (hasOffers) SubscribeError(this, event, offerDetails) else null

    fun toSubscribeSuccess(offerDetails: OfferDetails): SubscribeSuccess? =
        if (hasOffers) SubscribeSuccess(this, offerDetails) else null
}
