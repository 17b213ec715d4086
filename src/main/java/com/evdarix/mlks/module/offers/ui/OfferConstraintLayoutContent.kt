/*
 * Emits the offer thumbnail into a constraint layout scope: a shadow drawable placed below the
 * parent's top and a cover image aligned to the shadow's bottom end corner. Each composition
 * resets the scope and rebuilds both references and their constraints. It then registers a side
 * effect that snapshots the scope's constraints into OfferConstraintSetEmitter, which fills the
 * two shared set states or sends to the channel.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.Ref
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/** Content of the offer's constraint layout: a shadow image with the cover image on top of it. */
class OfferConstraintLayoutContent(
    private val dirtyState: MutableState<Unit>,
    private val compositionSource: Ref<androidx.constraintlayout.compose.CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val secondSet: MutableState<RawConstraintSet?>,
    private val imageModel: String,
) {
    @Composable
    operator fun invoke() {
        dirtyState.value = Unit
        // Only an Unknown source is switched to Content, so a value already set elsewhere is kept.
        if (compositionSource.value == androidx.constraintlayout.compose.CompositionSource.Unknown) {
            compositionSource.value = androidx.constraintlayout.compose.CompositionSource.Content
        }
        // Reset comes before createRefs so the references and constraints below are the ones
        // recorded for this pass.
        scope.reset()

        val (offerBackgroundRef, offerCoverRef) = scope.createRefs()

        androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(id = com.evdarix.mlks.R.drawable.ic_multiple_issues_shadow),
            contentDescription = "",
            modifier = with(scope) {
                Modifier
                    .padding(0.dp)
                    .width(62.dp)
                    .height(100.dp)
                    .scale(1.25f)
                    .constrainAs(offerBackgroundRef) {
                        OfferTopConstraint.applyTopConstraint(this)
                    }
            }
        )

        Image(
            imageModel,
            modifier = with(scope) {
                // Padding after the fixed size leaves a drawn area of 42 by 54 dp (50 minus 8, 56
                // minus 2). The scale then enlarges that drawing by a quarter without changing the
                // measured size.
                Modifier
                    .width(50.dp)
                    .height(56.dp)
                    .padding(start = 0.dp, top = 2.dp, end = 8.dp, bottom = 0.dp)
                    .scale(1.25f)
                    .constrainAs(offerCoverRef) {
                        OfferBottomEndConstraint(offerBackgroundRef).applyBottomEndConstraints(this)
                    }
            },
            contentScale = ContentScale.FillBounds
        )

        // SideEffect runs after the composition is applied, so the emitter snapshots the
        // constraints after both children have been constrained.
        SideEffect(
            OfferConstraintSetEmitter(
                scope = scope,
                firstSet = firstSet,
                secondSet = secondSet,
                channel = channel,
            )
        )
    }
}
