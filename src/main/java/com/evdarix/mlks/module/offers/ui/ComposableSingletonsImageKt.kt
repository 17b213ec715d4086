/*
 * Stores one composable lambda that draws the Image composable with a remote cover address and a
 * modifier that fixes its size, so the image can be shown at a known size.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("KotlinNameConvention")
object ComposableSingletonsImageKt {
    // Untracked composable lambda holding the image preview content
    @JvmField
    val previewLambda = composableLambdaInstance(
        1181227076,
        false
    ) @Composable {
        ImagePreview()
    }

    @Composable
    private fun ImagePreview() {
        // The 2dp padding is applied first, then the height is fixed at 560dp; because height
        // constraints are matched first, the width follows from the ratio: 560 × 0.7070707 ≈
        // 396dp.
        Image(
            "https://static.covers.example/thumbnail/issue/0a28475b-5030-4b8c-97db-02e08c9801cd/front/catalog-cover-thumbnail.jpeg",
            Modifier
                .padding(2.dp)
                .height(560.dp)
                .aspectRatio(ratio = 0.7070707f, matchHeightConstraintsFirst = true)
        )
    }
}
