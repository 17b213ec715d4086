/*
 * Runs the placement phase by asking the measurer to lay out the measurables with the placeables
 * recorded during measure; a new instance is built on each measure pass.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

/** Places the measured children of the offer's constraint layout. */
class OfferPlacementLambda(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeables: Map<Measurable, Placeable>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        measurer.performLayout(placementScope, measurables, placeables)
    }

}
