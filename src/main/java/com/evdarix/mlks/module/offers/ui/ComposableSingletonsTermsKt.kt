/*
 * Stores one composable lambda that draws the Terms composable with a Terms model whose three
 * constructor flags are all true.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.evdarix.mlks.module.offers.model.Terms

@Suppress("KotlinNameConvention")
object ComposableSingletonsTermsKt {
    // Untracked composable lambda holding the terms preview content
    @JvmField
    val previewLambda = composableLambdaInstance(
        -458138172,
        false
    ) @Composable {
        TermsPreview()
    }

    @Composable
    private fun TermsPreview() {
        val terms = Terms(
            true,
            true,
            true
        )
        // Terms names both the model and the composable; this call resolves to the composable
        // because it takes the model plus three lambdas.
        Terms(terms, {}, {}, {})
    }
}
