/*
 * Gives the default title colors: black text unless another color is passed.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object OfferTitlesDefaults {
    @Composable
    fun offerTitlesColors(
        textColor: Color = Color.Black,
    ): OfferTitlesColors = OfferTitlesColors(textColor)
}
