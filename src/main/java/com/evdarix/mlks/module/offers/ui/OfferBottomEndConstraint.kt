/*
 * Links a child's bottom and end edges to the reference's, with no margin, so the child sits in
 * the reference's bottom end corner. applyBottomEndConstraints and invoke run the same two links,
 * so either can serve as a constrainAs block.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.ui.unit.dp

/** Aligns the bottom and end of a child with those of the given reference. */
class OfferBottomEndConstraint(
    private val reference: androidx.constraintlayout.compose.ConstrainedLayoutReference,
) : (androidx.constraintlayout.compose.ConstrainScope) -> Unit {
    fun applyBottomEndConstraints(constrainScope: androidx.constraintlayout.compose.ConstrainScope) {
        constrainScope.bottom.linkTo(reference.bottom, margin = 0.dp)
        constrainScope.end.linkTo(reference.end, margin = 0.dp)
    }

    override fun invoke(constrainScope: androidx.constraintlayout.compose.ConstrainScope) {
        constrainScope.bottom.linkTo(reference.bottom, margin = 0.dp)
        constrainScope.end.linkTo(reference.end, margin = 0.dp)
    }

}
