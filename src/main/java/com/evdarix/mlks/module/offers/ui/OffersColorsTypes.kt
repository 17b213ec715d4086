/*
 * Holds the colour sets of the offers screen and its parts, nested so that one OffersColors
 * reaches every component. Each is marked @Immutable, which lets Compose skip components whose
 * colours have not changed. The extra getters only give second names to colours already stored.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Colours of the offers screen; the headers draw on [backgroundColor] in [accentColor]. */
@Immutable
class OffersColors(
    val backgroundColor: Color,
    val accentColor: Color,
    val offerColors: OfferColors,
    val signInColors: SignInColors,
    val marketingOfferColors: MarketingOfferColors,
    val noOffersColors: NoOffersColors,
) {
    /**
     * These are aliases, not separate colours: changing backgroundColor or accentColor also
     * changes the header.
     */
    val headerBackgroundColor: Color get() = backgroundColor
    val headerForegroundColor: Color get() = accentColor
}

/** Colours of one offer card. */
@Immutable
class OfferColors(
    val backgroundColor: Color,
    val primaryColor: Color,
    val onPrimaryColor: Color,
    val secondaryColor: Color,
    val ternaryColor: Color,
    val nameBackgroundColor: Color,
    val finalPhaseColor: Color,
    val autoRenewColor: Color,
    val offerTitlesColors: OfferTitlesColors,
)

@Immutable
class OfferTitlesColors(val textColor: Color) {
    val primaryColor: Color get() = textColor
}

@Immutable
class MarketingOfferColors(val primary: Color, val secondary: Color)

@Immutable
class NoOffersColors(val messageColor: Color)

@Immutable
class SignInColors(val primaryColor: Color, val borderColor: Color, val secondaryColor: Color)

/** The terms footer: [contentColor] on [backgroundColor]. */
@Immutable
class TermsColors(val backgroundColor: Color, val contentColor: Color) {
    /**
     * primaryColor returns the content colour and secondaryColor returns the background colour.
     */
    val primaryColor: Color get() = contentColor
    val secondaryColor: Color get() = backgroundColor
}

@Immutable
class HeaderSubscriberColors(val mainColor: Color)

@Immutable
class HeaderNotSubscriberColors(val mainColor: Color)
