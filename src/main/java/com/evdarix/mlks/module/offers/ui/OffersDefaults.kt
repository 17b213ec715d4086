/*
 * Builds the OffersColors palette from a background colour, an accent colour and one nested
 * palette each for offers, sign-in, marketing offers and the no-offers state. Each nested palette
 * defaults to its own factory.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object OffersDefaults {

    /**
     * This is marked composable because its default arguments call composable factories such as
     * SignInDefaults.signInColors. Callers can override any single argument and keep the rest.
     */
    @Composable
    fun offersColors(
        backgroundColor: Color = Color(0xFF2D3B49),
        accentColor: Color = Color(0xFF2D3B49),
        offerColors: OfferColors = OfferDefaults.offerColors(),
        signInColors: SignInColors = SignInDefaults.signInColors(),
        marketingOfferColors: MarketingOfferColors = MarketingOfferDefaults.marketingOfferColors(),
        noOffersColors: NoOffersColors = NoOffersDefaults.noOffersColors(),
    ): OffersColors = OffersColors(
        backgroundColor = backgroundColor,
        accentColor = accentColor,
        offerColors = offerColors,
        signInColors = signInColors,
        marketingOfferColors = marketingOfferColors,
        noOffersColors = noOffersColors
    )
}
