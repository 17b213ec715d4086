/*
 * Stores one composable lambda that draws SignIn, with an empty callback, inside an 8dp padded box
 * aligned to the top start corner.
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
object ComposableSingletonsSignInKt {
    // Untracked composable lambda holding the sign-in preview content
    @JvmField
    val previewLambda = composableLambdaInstance(
        -1270644878,
        false
    ) @Composable {
        SignInPreview()
    }

    @Composable
    private fun SignInPreview() {
        Box(modifier = Modifier.padding(8.dp), contentAlignment = Alignment.TopStart) {
            // The empty lambda makes SignIn's callback do nothing, and fillMaxWidth makes SignIn
            // span the box width left after the 8dp padding.
            SignIn({}, Modifier.fillMaxWidth())
        }
    }
}
