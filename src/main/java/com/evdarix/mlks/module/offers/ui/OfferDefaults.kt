/*
 * Builds the default colours of an offer card. The caller can override any parameter, and the rest
 * keep their defaults. Only the primary colour follows a theme resource, colorPrimary, read during
 * composition, so this must be called from a composable. The nested title colours come from
 * OfferTitlesDefaults.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.evdarix.mlks.R

/**
 * Every argument is passed on by name without change, so a new field in OfferColors needs a
 * matching parameter here.
 */
object OfferDefaults {
    /**
     * The primary colour (buttons, badges, owned border) comes from the app's colorPrimary
     * resource; the greys are those of the card design.
     */
    @Composable
    fun offerColors(
        backgroundColor: Color = Color.White,
        primaryColor: Color = colorResource(R.color.colorPrimary),
        onPrimaryColor: Color = Color.White,
        secondaryColor: Color = Color(0xFF15202B),
        ternaryColor: Color = Color(0xFF485460),
        nameBackgroundColor: Color = Color(0xFFF6F6F6),
        finalPhaseColor: Color = Color(0xFF919EAB),
        autoRenewColor: Color = Color(0xFF5D6B79),
        offerTitlesColors: OfferTitlesColors = OfferTitlesDefaults.offerTitlesColors(),
    ): OfferColors = OfferColors(
        backgroundColor = backgroundColor,
        primaryColor = primaryColor,
        onPrimaryColor = onPrimaryColor,
        secondaryColor = secondaryColor,
        ternaryColor = ternaryColor,
        nameBackgroundColor = nameBackgroundColor,
        finalPhaseColor = finalPhaseColor,
        autoRenewColor = autoRenewColor,
        offerTitlesColors = offerTitlesColors
    )
}
