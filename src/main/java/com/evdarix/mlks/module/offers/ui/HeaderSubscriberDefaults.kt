/*
 * Builds the default HeaderSubscriberColors from one main color, the same ARGB value that
 * HeaderNotSubscriberDefaults uses.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Default values for [HeaderSubscriber].
 */
object HeaderSubscriberDefaults {

    @Composable
    fun headerSubscriberColors(
        mainColor: Color = Color(0xFF2D3B49)
    ): HeaderSubscriberColors {
        return HeaderSubscriberColors(
            mainColor = mainColor
        )
    }
}
