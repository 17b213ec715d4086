/*
 * Rebuilds the offer thumbnail, shadow plus cover, in a constraint layout scope with the same
 * sizes and constraints as OfferConstraintLayoutContent. Instead of emitting constraint sets, it
 * compares the scope's helpers hash before and after the rebuild and registers the given side
 * effect only when the hash changed.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width

/** Layout content that runs the side effect when the helpers of the scope changed. */
class OfferConstraintSideEffectContent(
    private val dirtyState: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val sideEffect: () -> Unit,
    private val imageModel: String,
) {
    @Composable
    operator fun invoke() {
        dirtyState.value = Unit
        // Read before reset so the comparison at the end weighs the prior value against the one
        // produced by this rebuild.
        val helpersHashCode = scope.helpersHashCode
        scope.reset()

        val (offerBackgroundRef, offerCoverRef) = scope.createRefs()

        androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(id = com.evdarix.mlks.R.drawable.ic_multiple_issues_shadow),
            contentDescription = "",
            modifier =
                with(scope) {
                    Modifier
                        .padding(0.dp)
                        .width(62.dp)
                        .height(100.dp)
                        .scale(1.25f)
                        .constrainAs(offerBackgroundRef) {
                            OfferTopConstraint.applyTopConstraint(this)
                        }
                },
        )

        Image(
            imageModel,
            modifier =
                with(scope) {
                    // Same padded, scaled cover as in OfferConstraintLayoutContent, aligned to the
                    // shadow's bottom end corner.
                    Modifier
                        .width(50.dp)
                        .height(56.dp)
                        .padding(start = 0.dp, top = 2.dp, end = 8.dp, bottom = 0.dp)
                        .scale(1.25f)
                        .constrainAs(offerCoverRef) {
                            OfferBottomEndConstraint(offerBackgroundRef).applyBottomEndConstraints(this)
                        }
                },
            contentScale = ContentScale.FillBounds,
        )

        // Equal hashes schedule nothing for this composition; a differing hash runs sideEffect
        // once after the composition is applied.
        if (scope.helpersHashCode != helpersHashCode) {
            SideEffect(sideEffect)
        }
    }
}
