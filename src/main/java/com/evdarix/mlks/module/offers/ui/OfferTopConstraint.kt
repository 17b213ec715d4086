/*
 * Pins a child's top edge 10 dp below its parent's top; applyTopConstraint and invoke do the same,
 * so either can serve as a constrainAs block.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.ui.unit.dp

object OfferTopConstraint : (androidx.constraintlayout.compose.ConstrainScope) -> Unit {
    fun applyTopConstraint(constrainScope: androidx.constraintlayout.compose.ConstrainScope) {
        constrainScope.top.linkTo(constrainScope.parent.top, margin = 10.dp)
    }

    override fun invoke(constrainScope: androidx.constraintlayout.compose.ConstrainScope) {
        constrainScope.top.linkTo(constrainScope.parent.top, margin = 10.dp)
    }

}
