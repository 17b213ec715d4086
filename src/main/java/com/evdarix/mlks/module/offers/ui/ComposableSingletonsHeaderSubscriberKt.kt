/*
 * Stores one composable lambda that draws HeaderSubscriber on a gray, centered backdrop, passing
 * it a plural string resource and a count so the header text can be shown.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.evdarix.mlks.R

@Suppress("KotlinNameConvention")
object ComposableSingletonsHeaderSubscriberKt {
    // Untracked composable lambda holding the header preview content
    @JvmField
    val previewLambda = composableLambdaInstance(
        -1879624820,
        false
    ) @Composable {
        HeaderSubscriberPreview()
    }

    @Composable
    private fun HeaderSubscriberPreview() {
        Box(modifier = Modifier.background(color = Color.Gray), contentAlignment = Alignment.Center) {
            // The plural resource id is passed together with the count 1, which is the quantity
            // that selects the singular form in languages that have a distinct "one" form.
            HeaderSubscriber(
                R.plurals.subscription_billing_header_subscription_ongoing,
                1
            )
        }
    }
}
