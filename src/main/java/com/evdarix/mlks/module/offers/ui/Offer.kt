package com.evdarix.mlks.module.offers.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import com.evdarix.mlks.R
import com.evdarix.mlks.module.offers.model.OfferDetails
import com.evdarix.mlks.module.offers.model.OfferDetails.PricingPhase
import com.evdarix.mlks.module.offers.model.OfferDetails.PricingPhase.Period
import java.util.Locale

/**
 * Displays a subscription offer card with pricing, included titles, and action buttons.
 *
 * Adapts content based on offer state (available/owned) and phase configuration (free trial, special
 * pricing, regular pricing). Supports click interactions and manage/subscribe actions.
 *
 * @param offerDetails The offer data (pricing, phases, included titles).
 * @param maxHeight Minimum height of the pricing row; larger measured heights are reported through
 * [onSizeChanged].
 * @param onSubscribe Invoked when the subscribe button is clicked for an available offer.
 * @param onManage Invoked when the manage button is clicked for an owned offer.
 * @param modifier Compose modifier for this composable.
 * @param colors Color scheme used for the card and its content.
 * @param onItemClick Optional callback invoked when the card itself is clicked.
 * @param onSizeChanged Optional callback invoked when the pricing row height exceeds [maxHeight].
 */
@Composable
fun Offer(
    offerDetails: OfferDetails,
    maxHeight: Dp,
    onSubscribe: (OfferDetails) -> Unit,
    onManage: (OfferDetails) -> Unit,
    modifier: Modifier = Modifier,
    colors: OfferColors = OfferDefaults.offerColors(),
    onItemClick: ((OfferDetails) -> Unit)? = null,
    onSizeChanged: ((Dp) -> Unit)? = null,
) {
    // The density is read once and passed down so the row can convert its measured pixel height to
    // dp.
    val density = LocalDensity.current

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // This is read once and passed down, so the border, badge, details and button all agree on
        // ownership.
        val isItemOwned = offerDetails.owned

        // The interaction source is remembered so the same instance survives recomposition and
        // ripple state is not lost between frames.
        val interactionSource = remember { MutableInteractionSource() }
        val shape = RoundedCornerShape(8.dp)
        val cardElevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp)
        val cardColors = CardDefaults.elevatedCardColors(containerColor = colors.backgroundColor)

        // Padding comes before clickable and border, so the outer 4dp/12dp margin is neither part
        // of the click target nor enclosed by the owned border.
        val clickModifier = Modifier
            .padding(horizontal = 4.dp, vertical = 12.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = onItemClick?.let { ripple() },
                onClick = { onItemClick?.invoke(offerDetails) },
            )

        val updatedModifier = if (isItemOwned) {
            // The border reuses the card's 8dp radius so that it follows the card corners exactly.
            clickModifier.border(width = 1.dp, color = colors.primaryColor, shape = RoundedCornerShape(8.dp))
        } else {
            clickModifier
        }

        // The card shape and the owned border share the same radius, so the border traces the card
        // outline.
        ElevatedCard(modifier = updatedModifier, shape = shape, colors = cardColors, elevation = cardElevation) {

            OfferCardContent(
                offerDetails = offerDetails,
                colors = colors,
                maxHeight = maxHeight,
                density = density,
                onSizeChanged = onSizeChanged,
                isItemOwned = isItemOwned,
                onManage = onManage,
                onSubscribe = onSubscribe
            )
        }
    }
}

/**
 * Renders the offer card column with billing information, the first included title, and the
 * expandable details section.
 *
 * Displays phase-specific pricing (free trial, special offer, regular) and a badge depending on
 * ownership status and phases.
 *
 * @param offerDetails Complete offer data object.
 * @param colors Color palette for all text and background elements.
 * @param maxHeight Minimum height threshold for layout calculations.
 * @param density Density context for pixel-to-density-pixel conversion.
 * @param onSizeChanged Callback invoked with measured height when it exceeds maxHeight.
 * @param isItemOwned Flag indicating whether the offer belongs to existing subscriptions.
 * @param onManage Action handler for managing owned subscription offers.
 * @param onSubscribe Action handler for subscribing to available offers.
 */
@Composable
private fun ColumnScope.OfferCardContent(
    offerDetails: OfferDetails,
    colors: OfferColors,
    maxHeight: Dp,
    density: Density,
    onSizeChanged: ((Dp) -> Unit)?,
    isItemOwned: Boolean,
    onManage: (OfferDetails) -> Unit,
    onSubscribe: (OfferDetails) -> Unit
) {
    // This recurrence count drives both the one-time check and the total-length line below.
    val recurrenceCount = offerDetails.phaseFollowing.billingRecurrence
    // Exactly one billing occurrence is shown as a one-time payment. A null recurrence counts as
    // recurring, so it gets the billing-cycle suffix but no total-length line.
    val isSingleTimePayment = recurrenceCount == 1
    Column(
        modifier = Modifier
            .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // Locale.ROOT keeps the uppercased name the same whatever the device locale is.
        Text(
            text = offerDetails.name.uppercase(Locale.ROOT),
            modifier = Modifier
                .clip(RoundedCornerShape(2.dp))
                .background(colors.nameBackgroundColor)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            color = colors.secondaryColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 10.sp,
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = maxHeight)
                .onSizeChanged { size ->
                    if (with(density) { size.height.toDp() } > maxHeight) {
                        onSizeChanged?.invoke(with(density) { size.height.toDp() })
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f).wrapContentHeight().padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The price and its suffix are aligned by baseline, so the 28sp and 12sp texts
                    // share a text line rather than their tops.
                    Text(
                        text = offerDetails.phaseFollowing.formattedPrice!!,
                        color = colors.secondaryColor,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.alignByBaseline(),
                        lineHeight = 28.sp,
                    )

                    // A one-time payment uses the "once" wording instead of a per-cycle suffix.
                    val freemiumText = if (isSingleTimePayment) {
                        recurrenceOnceText(offerDetails.phaseFollowing.billingPeriod)
                    } else
                        billingCycleText(offerDetails.phaseFollowing.billingPeriod)

                    Text(
                        text = freemiumText,
                        modifier = Modifier
                            .alignByBaseline()
                            .then(
                                if (!isSingleTimePayment) {
                                    Modifier.padding(start = 4.dp)
                                } else Modifier
                            ),
                        color = colors.secondaryColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.End,
                        lineHeight = 12.sp,
                    )
                }

                // The total-length line needs both a recurring offer and a known count, and the
                // null check also lets recurrenceCount be passed as a non-null Int.
                if (!isSingleTimePayment && recurrenceCount != null) {
                    Text(
                        text = recurrenceText(offerDetails.phaseFollowing.billingPeriod, recurrenceCount),
                        color = colors.finalPhaseColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 11.sp,
                    )
                }

                if (offerDetails.phaseFinal != null) {
                    Text(
                        text = finalPhaseText(offerDetails.phaseFinal!!),
                        color = colors.secondaryColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 11.sp,
                    )
                }

                val isFreeTrial = offerDetails.phaseFree != null
                // Only one badge is shown, by precedence: owned, then free trial, then special
                // offer. An owned offer with a free trial shows only the owned badge, and an offer
                // with none of these shows no badge.
                when {
                    isItemOwned -> {
                        Text(
                            text = stringResource(R.string.subscription_billing_owned),
                            modifier = Modifier
                                .clip(RoundedCornerShape(2.dp))
                                .background(colors.primaryColor)
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            color = colors.onPrimaryColor,
                            fontSize = 9.sp,
                            lineHeight = 9.sp,
                        )
                    }

                    isFreeTrial -> {
                        Text(
                            text = freeTrialText(offerDetails.phaseFree!!),
                            modifier = Modifier
                                .clip(RoundedCornerShape(2.dp))
                                .background(colors.primaryColor)
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            color = colors.onPrimaryColor,
                            fontSize = 9.sp,
                            lineHeight = 9.sp,
                        )
                    }

                    offerDetails.phaseFinal != null -> {
                        Text(
                            text = stringResource(R.string.subscription_billing_special_offer),
                            modifier = Modifier
                                .clip(RoundedCornerShape(2.dp))
                                .background(colors.primaryColor)
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            color = colors.onPrimaryColor,
                            fontSize = 9.sp,
                            lineHeight = 9.sp,
                        )
                    }
                }
            }
            // The first included title is shown bottom-aligned in a clipped box of 62dp height.
            val firstTitle = offerDetails.includedTitles?.firstOrNull()
            if (firstTitle != null) {
                // The box is bottom-aligned within the row, so the title sits level with the row's
                // bottom edge while the pricing column stays vertically centred.
                ConstraintLayout(
                    modifier = Modifier
                        .wrapContentSize()
                        .height(62.dp)
                        .clipToBounds()
                        .align(Alignment.Bottom),
                ) {
                    Text(text = firstTitle)
                }
            }
        }

        // Owned offers always keep their details expanded, while other offers expand only while
        // selected.
        AnimatedVisibility(visible = offerDetails.selected || isItemOwned) {
            OfferDetailsContent(
                isItemOwned = isItemOwned,
                offerDetails = offerDetails,
                colors = colors,
                onManage = onManage,
                onSubscribe = onSubscribe,
            )
        }
    }
}

/**
 * Renders the expandable offer details section with included titles, action button, and auto-renewal
 * notice.
 *
 * Shows included titles and offer description for available offers, then presents either
 * a "Subscribe" or "Manage" button depending on ownership status. Displays auto-renewal disclaimer
 * for non-owned offers.
 *
 * @param isItemOwned Flag determining whether to show the included titles, description and
 * auto-renewal notice.
 * @param offerDetails Complete offer data including titles and ownership state.
 * @param colors Color palette for text, backgrounds, and button styling.
 * @param onManage Callback to manage owned subscriptions.
 * @param onSubscribe Callback to initiate subscription purchase.
 */
@Composable
private fun AnimatedVisibilityScope.OfferDetailsContent(
    isItemOwned: Boolean,
    offerDetails: OfferDetails,
    colors: OfferColors,
    onManage: (OfferDetails) -> Unit,
    onSubscribe: (OfferDetails) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Owned offers hide the included titles and the description and show only the action
        // button.
        if (!isItemOwned) {
            // A null title list is treated as empty, so no titles block is shown.
            val includedTitles = offerDetails.includedTitles.orEmpty()

            // The titles block is omitted entirely when there are no titles, so no empty space is
            // reserved.
            if (includedTitles.isNotEmpty()) {
                OfferTitles(
                    includedTitles,
                    Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    colors.offerTitlesColors,
                )
            }

            // A description that is empty or only whitespace is skipped rather than shown as a
            // blank line.
            if (offerDetails.description.isNotBlank()) {
                Text(
                    text = offerDetails.description,
                    color = colors.ternaryColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 11.sp,
                )
            }
        }

        // This matches isItemOwned, so an owned offer always gets Manage and an available one gets
        // Subscribe.
        val action = if (offerDetails.owned) onManage else onSubscribe
        val actionLabel = if (offerDetails.owned) R.string.subscription_billing_manage else R.string.subscription_billing_subscribe

        Button(
            onClick = {
                action(offerDetails)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 8.dp),
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.primaryColor,
                contentColor = colors.onPrimaryColor,
            ),
        ) {
            Text(
                text = stringResource(actionLabel),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
            )
        }

        // The auto-renewal notice is shown only next to the Subscribe button.
        if (!isItemOwned) {
            Text(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 16.dp),
                text = stringResource(R.string.subscription_billing_renewal_automatic),
                color = colors.autoRenewColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 11.sp,
            )
        }
    }
}

/**
 * Generates localized free trial text with dynamic pluralization, depending on the trial's billing
 * period unit and count.
 *
 * @param phase Pricing phase with free trial period data.
 * @return Pluralized string resource formatted for the trial duration.
 */
@Composable
private fun freeTrialText(phase: PricingPhase): String {
    // The trial wording depends only on the billing period of the free phase, not on its price.
    val period = phase.billingPeriod
    // The unit and the count both come from the trial phase's billing period. The count picks the
    // plural form and is also the format argument, so 7 days selects the form for 7 and prints 7.
    return when (phase.billingPeriod.unit) {
        Period.Unit.DAY -> pluralStringResource(id = R.plurals.subscription_billing_free_trial_day, count = period.value, period.value)
        Period.Unit.WEEK -> pluralStringResource(id = R.plurals.subscription_billing_free_trial_week, count = period.value, period.value)
        Period.Unit.MONTH -> pluralStringResource(id = R.plurals.subscription_billing_free_trial_month, count = period.value, period.value)
        Period.Unit.TRIMESTER -> pluralStringResource(id = R.plurals.subscription_billing_free_trial_trimester, count = period.value, period.value)
        Period.Unit.SEMESTER -> pluralStringResource(id = R.plurals.subscription_billing_free_trial_semester, count = period.value, period.value)
        Period.Unit.YEAR -> pluralStringResource(id = R.plurals.subscription_billing_free_trial_year, count = period.value, period.value)
    }
}

/**
 * Generates localized recurring billing description with dynamic pluralization.
 *
 * Multiplies the billing period duration by the recurrence count to describe the total length.
 *
 * @param period Base billing period (e.g., 3 months, 1 year).
 * @param occurrence Number of times the period repeats.
 * @return Pluralized string for the total duration.
 */
@Composable
private fun recurrenceText(period: Period, occurrence: Int): String {
    // Total length is the period times the number of occurrences. A 3-month period billed 4 times
    // gives 12, which selects the "12 months" plural form.
    val duration = period.value * occurrence
    // This when is exhaustive over Period.Unit, so a new unit fails to compile until each of these
    // text helpers handles it.
    return when (period.unit) {
        Period.Unit.DAY -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_day, count = duration, duration)
        Period.Unit.WEEK -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_week, count = duration, duration)
        Period.Unit.MONTH -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_month, count = duration, duration)
        Period.Unit.TRIMESTER -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_trimester, count = duration, duration)
        Period.Unit.SEMESTER -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_semester, count = duration, duration)
        Period.Unit.YEAR -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_year, count = duration, duration)
    }
}

/**
 * Generates a pluralized text representation of a billing period.
 *
 * @param period The billing period containing duration unit and quantity
 * @return Format pluralized string resource describing the billing period
 */
@Composable
private fun billingCycleText(period: Period): String {
    // The count picks the plural form and is also printed, so a 1-month cycle and a 3-month cycle
    // use different wording.
    return when (period.unit) {
        Period.Unit.DAY -> pluralStringResource(id = R.plurals.subscription_billing_cycle_day, count = period.value, period.value)
        Period.Unit.WEEK -> pluralStringResource(id = R.plurals.subscription_billing_cycle_week, count = period.value, period.value)
        Period.Unit.MONTH -> pluralStringResource(id = R.plurals.subscription_billing_cycle_month, count = period.value, period.value)
        Period.Unit.TRIMESTER -> pluralStringResource(id = R.plurals.subscription_billing_cycle_trimester, count = period.value, period.value)
        Period.Unit.SEMESTER -> pluralStringResource(id = R.plurals.subscription_billing_cycle_semester, count = period.value, period.value)
        Period.Unit.YEAR -> pluralStringResource(id = R.plurals.subscription_billing_cycle_year, count = period.value, period.value)
    }
}

/**
 * Generates localized text for the final pricing phase of a subscription.
 *
 * Combines the formatted final price with its billing period.
 *
 * @param phase Pricing phase with final price and billing period data.
 * @return String resource indicating the final recurring cost.
 */
@Composable
private fun finalPhaseText(phase: PricingPhase): String {
    // The final phase must carry a formattedPrice, because a null value throws here. Its billing
    // cycle is rendered with the same wording as the main price suffix.
    return stringResource(
        R.string.subscription_billing_phase_final,
        phase.formattedPrice!!,
        billingCycleText(phase.billingPeriod)
    )
}

/**
 * Generates a localized one-time payment notice based on billing period duration.
 *
 * Used when the billing recurrence is a single occurrence.
 *
 * @param period Billing period indicating the offer duration unit and value.
 * @return String resource formatted for one-time payment offers.
 */
@Composable
private fun recurrenceOnceText(period: Period): String {
    // The wording describes a single payment that covers the whole period, pluralized on the
    // period's value.
    return when (period.unit) {
        Period.Unit.DAY -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_once_day, count = period.value, period.value)
        Period.Unit.WEEK -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_once_week, count = period.value, period.value)
        Period.Unit.MONTH -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_once_month, count = period.value, period.value)
        Period.Unit.TRIMESTER -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_once_trimester, count = period.value, period.value)
        Period.Unit.SEMESTER -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_once_semester, count = period.value, period.value)
        Period.Unit.YEAR -> pluralStringResource(id = R.plurals.subscription_billing_recurrence_once_year, count = period.value, period.value)
    }
}
