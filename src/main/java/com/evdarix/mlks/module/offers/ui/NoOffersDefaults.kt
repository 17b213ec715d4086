/*
 * Builds the default NoOffersColors: a fixed grey message colour unless the caller passes another.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object NoOffersDefaults {
    @Composable
    fun noOffersColors(
        messageColor: Color = Color(0xFF666666),
    ): NoOffersColors = NoOffersColors(messageColor)
}
