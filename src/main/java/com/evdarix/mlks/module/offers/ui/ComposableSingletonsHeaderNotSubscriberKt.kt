/*
 * Wraps HeaderNotSubscriber in a private composable and exposes it through one stored composable
 * lambda, so callers reuse a single lambda instance instead of building a new one on each
 * composition.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Suppress("KotlinNameConvention")
object ComposableSingletonsHeaderNotSubscriberKt {
    // Untracked composable lambda holding the header preview content
    @JvmField
    val previewLambda = composableLambdaInstance(
        -416810780,
        false
    ) @Composable {
        HeaderNotSubscriberPreview()
    }

    @Composable
    private fun HeaderNotSubscriberPreview() {
        // The gray background fills the Box behind the header, and the header is centered inside
        // it.
        Box(modifier = Modifier.background(color = Color.Gray), contentAlignment = Alignment.Center) {
            HeaderNotSubscriber()
        }
    }
}
