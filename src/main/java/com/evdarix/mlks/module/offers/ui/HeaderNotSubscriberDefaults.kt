/*
 * Builds the default HeaderNotSubscriberColors for HeaderNotSubscriber. It holds a single main
 * text color, a fixed ARGB value unless the caller passes another.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Default values for [HeaderNotSubscriber].
 */
object HeaderNotSubscriberDefaults {

    @Composable
    fun headerNotSubscriberColors(
        mainColor: Color = Color(0xFF2D3B49)
    ): HeaderNotSubscriberColors {
        return HeaderNotSubscriberColors(
            mainColor = mainColor
        )
    }
}
