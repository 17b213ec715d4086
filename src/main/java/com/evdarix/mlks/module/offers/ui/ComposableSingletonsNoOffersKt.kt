/*
 * Stores one composable lambda that draws NoOffers inside a padded box aligned to the top start
 * corner, so it can be shown on its own.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("KotlinNameConvention")
object ComposableSingletonsNoOffersKt {
    // Untracked composable lambda holding the empty offers preview content
    @JvmField
    val previewLambda = composableLambdaInstance(
        -662031674,
        false
    ) @Composable {
        NoOffersPreview()
    }

    @Composable
    private fun NoOffersPreview() {
        // The 8dp padding insets the box content, and fillMaxWidth then stretches NoOffers across
        // the width that remains inside that padding.
        Box(modifier = Modifier.padding(8.dp), contentAlignment = Alignment.TopStart) {
            NoOffers(Modifier.fillMaxWidth())
        }
    }
}
