/*
 * Backs the offers screen: it loads the member and the purchasable terms, lets the user pick one,
 * and runs a subscription purchase. Screen data goes out through termsStateFlow, and one-shot
 * outcomes through eventsStateFlow, where null means "no pending event". Loading starts from init
 * and can be restarted with start(). subscribe() hands the purchase to SubscribeUseCase, and each
 * listener callback turns the current state into the next one. PurchaseTermReporter pushes start,
 * cancel, fail and finish events onto the application's event subject.
 */
package com.evdarix.mlks.module.offers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.models.KSOffersMarketingItem
import com.evdarix.mlks.module.offers.model.OfferDetails
import com.evdarix.mlks.module.offers.model.Terms
import com.evdarix.mlks.module.offers.state.OffersState
import com.evdarix.mlks.module.offers.usecase.FetchMemberUseCase
import com.evdarix.mlks.module.offers.usecase.FetchTermsUseCase
import com.evdarix.mlks.module.offers.usecase.SubscribeUseCase
import com.evdarix.mlks.utils.Utils

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import io.reactivex.subjects.PublishSubject

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class KSOffersViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    appConfiguration: KSConfiguration,
    private val fetchMemberUseCase: FetchMemberUseCase,
    private val fetchTermsUseCase: FetchTermsUseCase,
    private val subscribeUseCase: SubscribeUseCase
) : ViewModel() {

    /**
     * The cast requires the application class to be KSApplication, otherwise it throws
     * ClassCastException when the ViewModel is built.
     */
    private val termReporter = PurchaseTermReporter((appContext as KSApplication).mKSEvents)

    private val memberAuthEnabled = appConfiguration.memberEnableAuthentication()
    private val marketingOffers: ArrayList<KSOffersMarketingItem>
    private val legalTerms: Terms?
    private val offersState = MutableStateFlow<OffersState>(OffersState.Loading)
    /**
     * With replay 0, an event emitted while nobody collects is lost rather than delivered later.
     * The one-slot extra buffer lets a single emit go through without suspending on a slow
     * collector.
     */
    private val eventsFlow = MutableSharedFlow<OffersState.OffersEvent?>(replay = 0, extraBufferCapacity = 1)
    val eventsStateFlow: Flow<OffersState.OffersEvent?> = eventsFlow
    val termsStateFlow: Flow<OffersState> = offersState.asStateFlow()

    init {
        marketingOffers = appConfiguration.marketingOffersItems(appContext)
        // Stays null when no legal link is configured at all, so LoadingSuccess then carries no
        // Terms.
        legalTerms = if (appConfiguration.legalConfiguration.hasAtLeastOneLink()) {
            val anyValidPrivacyPolicyUrl = !appConfiguration.legalConfiguration.privacyPolicyUrl().isNullOrEmpty()
            val anyValidTermsOfSaleUrl = !appConfiguration.legalConfiguration.termsOfSaleUrl().isNullOrEmpty()
            // the legal notice link is only offered when there is no terms of sale link
            val anyValidLegalNoticeUrl = !anyValidTermsOfSaleUrl &&
                    !appConfiguration.legalConfiguration.legalNoticeUrl().isNullOrEmpty()
            // Example: privacy policy set, terms of sale empty, legal notice set gives Terms(true,
            // false, true). With terms of sale set as well, it gives Terms(true, true, false).
            Terms(anyValidPrivacyPolicyUrl, anyValidTermsOfSaleUrl, anyValidLegalNoticeUrl)
        } else null

        (appContext as KSApplication).
        mKSEvents.onNext(KSEvent(KSEvent.Event.KIOSK_PRESENT_OFFERS, emptyMap()))

        // Must stay last: Kotlin runs property initialisers and init blocks in declaration order,
        // and start() uses offersState, eventsFlow, marketingOffers and legalTerms.
        start()
    }

    /**
     * The UI calls this after handling an event, so the same event is not handled again.
     */
    fun consumeEvent() {
        viewModelScope.launch {
            eventsFlow.emit(null)
        }
    }

    fun legalNotice(activity: KSRootActivity) {
        activity.onDisplayMenuAsked(KSMenuTypeItem.LEGAL_NOTICE)
    }

    /**
     * Opens the store's subscription management page for this product and app package.
     * startActivity throws ActivityNotFoundException if nothing can handle the VIEW intent.
     */
    fun manage(offerDetails: OfferDetails, activity: Activity) {
        val uri = Uri.parse(
            "https://play.google.com/store/account/subscriptions" +
                    "?sku=${offerDetails.productId}&package=${activity.applicationContext.packageName}"
        )
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun privacyPolicy(activity: KSRootActivity) {
        activity.onDisplayMenuAsked(KSMenuTypeItem.PRIVACY_POLICY)
    }

    fun select(offerDetails: OfferDetails) {
        viewModelScope.launch {
            // Toggles: only the offer equal (==) to the argument can end up selected, and only if
            // it was not already. Example: [A selected, B], select(B) gives [A, B selected];
            // select(B) again gives none selected.
            val offerDetailsCopy = offersState.value.offerDetailsList.map {
                it.copy(selected = it == offerDetails && !it.selected)
            }

            // When the current state yields no LoadingSuccess (null), nothing is emitted.
            offersState.value.toLoadingSuccess(offerDetailsCopy)?.apply {
                offersState.emit(this)
            }

            eventsFlow.emit(null)
        }
    }

    fun signIn(activity: KSRootActivity) {
        Utils.displayAccountModule(activity, false)
    }

    fun start() {
        viewModelScope.launch {
            offersState.emit(OffersState.Loading)
            eventsFlow.emit(null)

            // Terms are fetched inside each member result, so every member emission triggers a
            // full terms collection. A failed member result skips the terms entirely.
            fetchMemberUseCase.invoke().collect { memberResult ->
                if (memberResult.isFailure.not()) {
                    // Cannot throw here, because failure was ruled out just above.
                    val member = memberResult.getOrThrow()

                    fetchTermsUseCase.invoke().collect { termsResult ->
                        if (termsResult.isFailure.not()) {
                            val offerDetailsList: List<OfferDetails> = buildList {
                                val offerDetailsList = termsResult.getOrThrow()
                                // Example: terms [X, Y], none owned, becomes [X selected, Y]. If
                                // any term is owned, the list is kept unchanged. An empty list
                                // stays empty.
                                val alreadySubscribed = offerDetailsList.any { it.owned }
                                // preselect the first offer when none is owned yet
                                when (alreadySubscribed) {
                                    true -> addAll(offerDetailsList)
                                    else -> addAll(offerDetailsList.mapIndexed { index, offerDetails ->
                                        if (index == 0) offerDetails.copy(selected = true) else offerDetails
                                    })
                                }
                            }

                            val loadingSuccess = OffersState.LoadingSuccess(
                                memberAuthEnabled,
                                offerDetailsList,
                                member,
                                marketingOffers,
                                legalTerms
                            )

                            offersState.emit(loadingSuccess)
                            // Clears any leftover event, such as an earlier LoadingError, once
                            // data has loaded.
                            eventsFlow.emit(null)
                        } else {
                            // Same error handling as the member branch: the state records the
                            // error and the event notifies the UI once.
                            offersState.emit(OffersState.LoadingError)
                            eventsFlow.emit(OffersState.OffersEvent.LoadingError)
                        }
                    }
                } else {
                    offersState.emit(OffersState.LoadingError)
                    eventsFlow.emit(OffersState.OffersEvent.LoadingError)
                }
            }
        }
    }

    fun subscribe(offerDetails: OfferDetails, activity: Activity) {
        viewModelScope.launch {
            // Reported before any state check, so a start event is sent even when the state cannot
            // move to subscribe-loading.
            termReporter.reportStarted(offerDetails)

            // apply returns its non-null receiver, so start() runs only when toSubscribeLoading()
            // gives null. start() launches its own coroutine, and the purchase below still goes
            // ahead.
            offersState.value.toSubscribeLoading()?.apply {
                offersState.emit(this)
                eventsFlow.emit(null)
            } ?: start()

            // The callbacks are not suspending, so each one reads the current state value and
            // defers its emissions to publishState.
            subscribeUseCase.invoke(activity, offerDetails, object : SubscribeUseCase.SubscribeUseCaseListener {
                override fun onAccountCancelled(offerDetails: OfferDetails) {
                    // Reporting and publishing happen only when a next state exists. The reported
                    // offer is the one carried by that state, not the callback argument.
                    offersState.value.toSubscribeError(OffersState.OffersEvent.AccountCancelled, offerDetails)?.also {
                        termReporter.reportCancelled(it.offerDetails)
                        publishState(it, OffersState.OffersEvent.AccountCancelled)
                    }
                }

                override fun onPurchaseCancelled(offerDetails: OfferDetails) {
                    offersState.value.toSubscribeError(OffersState.OffersEvent.SubscribeCancelled, offerDetails)?.also {
                        termReporter.reportCancelled(it.offerDetails)
                        publishState(it, OffersState.OffersEvent.SubscribeCancelled)
                    }
                }

                override fun onPurchaseFailed(offerDetails: OfferDetails) {
                    offersState.value.toSubscribeError(OffersState.OffersEvent.SubscribeError, offerDetails)?.also {
                        termReporter.reportFailed(it.offerDetails)
                        publishState(it, OffersState.OffersEvent.SubscribeError)
                    }
                }

                override fun onPurchaseSuccess(offerDetails: OfferDetails) {
                    offersState.value.toSubscribeSuccess(offerDetails)?.also {
                        termReporter.reportFinished(it.offerDetails)
                        publishState(it, OffersState.OffersEvent.SubscribeSuccess)
                    }
                }
            })
        }
    }

    fun termsOfSale(activity: KSRootActivity) {
        activity.onDisplayMenuAsked(KSMenuTypeItem.TERMS_OF_SALE)
    }

    /**
     * Emits the state before the event, so a collector reacting to the event already sees the new
     * state.
     */
    private fun publishState(state: OffersState, event: OffersState.OffersEvent) = viewModelScope.launch {
        offersState.emit(state)
        eventsFlow.emit(event)
    }

    /**
     * Each report wraps a single converted term under the "term" key and calls onNext
     * synchronously on the calling thread.
     */
    class PurchaseTermReporter(private val events: PublishSubject<KSEvent>) {
        fun reportCancelled(offerDetails: OfferDetails) {
            events.onNext(
                KSEvent(
                    KSEvent.Event.CORE_CANCEL_PURCHASE_TERM,
                    mapOf("term" to offerDetails.toTerm())))
        }

        fun reportFailed(offerDetails: OfferDetails) {
            events.onNext(
                KSEvent(
                    KSEvent.Event.CORE_FAIL_PURCHASE_TERM,
                    mapOf("term" to offerDetails.toTerm())))
        }

        fun reportFinished(offerDetails: OfferDetails) {
            events.onNext(
                KSEvent(
                    KSEvent.Event.CORE_FINISH_PURCHASE_TERM,
                    mapOf("term" to offerDetails.toTerm())))
        }

        fun reportStarted(offerDetails: OfferDetails) {
            events.onNext(
                KSEvent(
                    KSEvent.Event.CORE_START_PURCHASE_TERM,
                    mapOf("term" to offerDetails.toTerm())))
        }

        /**
         * Copies termId into mid and productId into productIdentifier.
         */
        private fun OfferDetails.toTerm() =
            KCTerm().apply {
                mid = termId
                name = name
                productIdentifier = productId
            }
    }
}
