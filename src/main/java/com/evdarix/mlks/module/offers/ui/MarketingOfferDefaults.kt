/*
 * Builds default MarketingOfferColors from two colors, either of which the caller can override.
 * Primary is resolved from the app's colorPrimary resource, and secondary is a fixed ARGB value.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource

import com.evdarix.mlks.R

object MarketingOfferDefaults {

    @Composable
    fun marketingOfferColors(
        primary: Color = colorResource(R.color.colorPrimary),
        secondary: Color = Color(0xFF666666)
    ): MarketingOfferColors {
        return MarketingOfferColors(
            primary = primary,
            secondary = secondary
        )
    }
}
