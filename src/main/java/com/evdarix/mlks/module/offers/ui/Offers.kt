/*
 * Renders the offers screen from an OffersState. It shows a spinner while the state is Loading,
 * NoOffers when the offer list is empty, and otherwise one lazy list. That list splits offers by
 * the owned flag into subscribed and available groups under sticky headers, then adds an optional
 * sign-in prompt, the marketing items and the terms. Available cards report their size through a
 * MaxHeightHolder into one remembered Dp state, and every card receives that state's value as
 * maxHeight. A second spinner overlays the content when the state is not Loading but its loading
 * flag is set.
 */
package com.evdarix.mlks.module.offers.ui

import android.content.res.Configuration
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.evdarix.mlks.R
import com.evdarix.mlks.module.offers.model.OfferDetails
import com.evdarix.mlks.module.offers.state.OffersState

/**
 * Lays out offers in one centred column whose width is screenWidthDp capped at 460dp: 800dp gives
 * 460dp, and 400dp stays 400dp.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Offers(
    offerState: OffersState,
    onSelect: (OfferDetails) -> Unit,
    onSubscribe: (OfferDetails) -> Unit,
    onManage: (OfferDetails) -> Unit,
    onSignIn: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onTermsOfSale: () -> Unit,
    onLegalNotice: () -> Unit,
    modifier: Modifier = Modifier,
    colors: OffersColors = OffersDefaults.offersColors(),
    configuration: Configuration = LocalConfiguration.current
) {
    // Column width
    val columnWidth: Dp = configuration.screenWidthDp.dp.coerceAtMost(460.dp)
    // Header height
    val headerHeight: Dp = 64.dp

    // Both lists are rebuilt on each recomposition, and together they partition offerDetailsList,
    // so every offer lands in exactly one group.
    val subscribed: List<OfferDetails> = offerState.offerDetailsList.filter { it.owned }

    val notSubscribed: List<OfferDetails> = offerState.offerDetailsList.filter { !it.owned }

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {

        // The list state is remembered outside the Box branches, so the same scroll state object
        // persists while the content switches between the spinner, the list and NoOffers.
        val lazyListState = rememberLazyListState()

        // weight(1f) gives this Box all the height left in the Column, and the centred alignment
        // places both spinners in its middle.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // Largest card height reported by the available offers, shared as the fixed height of every offer card.
            val maxOfferHeightState: MutableState<Dp> = remember { mutableStateOf(0.dp) }

            // Only the Loading type replaces the content with a spinner. Other states fall through
            // to the list or NoOffers even when their loading flag is set, which the overlay at
            // the end handles.
            if (offerState is OffersState.Loading) {
                CircularProgressIndicator(trackColor = colors.offerColors.primaryColor)
            } else {
                // An empty offer list shows NoOffers and drops the sign-in prompt, marketing items
                // and terms, even when the state carries them.
                if (offerState.offerDetailsList.isNotEmpty()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = lazyListState,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        // With at least one owned offer, an ongoing header comes before the owned
                        // cards, and an available header follows only if non-owned offers exist.
                        // With none owned, a single HeaderNotSubscriber is used instead. For
                        // example, 2 owned and 0 available gives one ongoing header and two cards.
                        if (subscribed.isNotEmpty()) {

                            // Being sticky, this header stays pinned at the top while its owned
                            // cards scroll, until the next header pushes it out.
                            stickyHeader {
                                Box(
                                    modifier = Modifier
                                        .width(columnWidth)
                                        .height(headerHeight)
                                        .background(colors.headerBackgroundColor),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The count goes to a plurals resource, so the wording follows
                                    // subscribed.size, for example 1 versus 3 owned offers.
                                    HeaderSubscriber(
                                        R.plurals.subscription_billing_header_subscription_ongoing,
                                        subscribed.size,
                                        HeaderSubscriberDefaults.headerSubscriberColors(colors.headerForegroundColor)
                                    )
                                }
                            }

                            // Subscribed cards pass no onSizeChanged or onItemClick, so they
                            // never raise the shared height and only take the maximum that
                            // available offers report.
                            items(
                                items = subscribed,
                                key = { it.uniqueId }
                            ) { offerDetails ->
                                Offer(
                                    offerDetails = offerDetails,
                                    onSubscribe = onSubscribe,
                                    onManage = onManage,
                                    colors = colors.offerColors,
                                    modifier = Modifier
                                        .padding(horizontal = 26.dp)
                                        .width(columnWidth),
                                    maxHeight = maxOfferHeightState.value,
                                )
                            }

                            // This available header sits inside the owned branch because the
                            // branch with no owned offers shows its own header.
                            if (notSubscribed.isNotEmpty()) {

                                stickyHeader {
                                    Box(
                                        modifier = Modifier.width(columnWidth)
                                            .height(headerHeight)
                                            .background(colors.headerBackgroundColor),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        HeaderSubscriber(
                                            R.plurals.subscription_billing_header_subscription_available,
                                            notSubscribed.size,
                                            HeaderSubscriberDefaults.headerSubscriberColors(colors.headerForegroundColor)
                                        )
                                    }
                                }

                            }
                        } else {

                            // Here no offer is owned, and since the list is non-empty, at least
                            // one available card always follows this header.
                            stickyHeader {
                                //Add header not subscriber
                                Box(
                                    modifier = Modifier.width(columnWidth).height(headerHeight).background(colors.headerBackgroundColor),
                                    contentAlignment = Alignment.Center
                                ) {
                                    HeaderNotSubscriber(
                                        HeaderNotSubscriberDefaults.headerNotSubscriberColors(
                                            colors.headerForegroundColor
                                        )
                                    )
                                }
                            }
                        }

                        // Available cards are emitted after either header branch. uniqueId values
                        // must be distinct across both groups, because LazyColumn rejects
                        // duplicate keys.
                        items(
                            items = notSubscribed,
                            key = { it.uniqueId }
                        ) { offerDetails ->
                            val raiseMaxHeight = remember { MaxHeightHolder(maxOfferHeightState) }
                            // Each item remembers its own holder around the shared state, so any
                            // card's reported size can only raise the value. For example, reports
                            // of 180dp and then 220dp leave 220dp, and a later 200dp changes
                            // nothing. A raise recomposes every card reading the value, and the
                            // value never drops while this Box stays composed, even if the offers
                            // change.
                            Offer(
                                offerDetails = offerDetails,
                                onSubscribe = onSubscribe,
                                onManage = onManage,
                                onSizeChanged = raiseMaxHeight,
                                onItemClick = onSelect,
                                colors = colors.offerColors,
                                modifier = Modifier
                                    .padding(horizontal = 26.dp)
                                    .width(columnWidth),
                                maxHeight = maxOfferHeightState.value
                            )
                        }

                        // The prompt needs sign-in to be allowed and a member who is present and
                        // not authenticated. A null member gives null, which is not false, so no
                        // prompt is shown.
                        if (offerState.canSignIn && offerState.member?.isAuthenticated == false) {
                            item {
                                SignIn(
                                    onSignIn = onSignIn,
                                    modifier = Modifier
                                        .padding(
                                            horizontal = 26.dp,
                                            vertical = 16.dp
                                        )
                                        .width(columnWidth),
                                    colors = colors.signInColors
                                )
                            }
                        }

                        // titleText serves as the key, so it must be unique among the marketing
                        // items.
                        items(
                            items = offerState.marketingItemList,
                            key = { it.titleText }
                        ) { marketingOffer ->
                            MarketingOffer(
                                marketingOfferItem = marketingOffer,
                                modifier = Modifier
                                    .width(columnWidth),
                                colors = colors.marketingOfferColors
                            )
                        }

                        // Terms are added last and only when non-null, and the fixed key "terms"
                        // identifies that single item.
                        offerState.terms?.let { terms ->
                            item(key = "terms") {
                                Terms(
                                    terms = terms,
                                    onPrivacyPolicy = onPrivacyPolicy,
                                    onTermsOfSale = onTermsOfSale,
                                    onLegalNotice = onLegalNotice,
                                    modifier = Modifier.width(columnWidth)
                                )
                            }
                        }
                    }
                } else {
                    // fillMaxSize here fills the weighted Box, so NoOffers takes all the height
                    // left in the Column.
                    NoOffers(
                        modifier = Modifier
                            .fillMaxSize()
                    )
                }
            }

            // This spinner is drawn after the content in the same Box, so it sits centred over the
            // list or NoOffers. The Loading check keeps it from stacking on the spinner already
            // shown for that state.
            if (offerState !is OffersState.Loading && offerState.loading) {
                CircularProgressIndicator(trackColor = colors.offerColors.primaryColor)
            }
        }
    }
}
