/*
 * Measures and places the offer layout's children through a shared measurer. Measure reads two
 * states and lets the measurer compute the layout size from the constraints, the inline constraint
 * set and the content id. It then hands the same measurables and placeables map to the placement
 * block. Intrinsic sizes are delegated to a helper that receives this policy.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2
import evdarix.milibrisreader.IntrinsicMeasureHelper

/** Measure policy of the offer's constraint layout. */
class OfferConstraintMeasurePolicy(
    private val firstState: MutableState<Any?>,
    private val measurer: Measurer2,
    private val dsl: ConstraintSetForInlineDsl,
    private val contentId: Int,
    private val secondState: MutableState<Any?>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // LinkedHashMap keeps insertion order. The map is passed to performMeasure and then to
        // OfferPlacementLambda, so measuring and placing share one map.
        val placeables = LinkedHashMap<Measurable, Placeable>()
        // State reads so that changes trigger a new measure pass
        firstState.value
        val size = measurer.performMeasure(
            constraints,
            this.layoutDirection,
            dsl,
            measurables,
            placeables,
            contentId
        )
        // This second read follows performMeasure, so a write to this state also invalidates the
        // measure pass.
        secondState.value
        return this.layout(
            size.width,
            size.height,
            placementBlock = OfferPlacementLambda(measurer, measurables, placeables)
        )
    }

    /**
     * Each intrinsic query forwards this policy and scope to IntrinsicMeasureHelper; the width
     * variants also receive the parameter named height.
     */
    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = IntrinsicMeasureHelper.maxIntrinsicHeight(this@OfferConstraintMeasurePolicy, this, measurables, height)

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = IntrinsicMeasureHelper.maxIntrinsicWidth(this@OfferConstraintMeasurePolicy, this, measurables, height)

    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = IntrinsicMeasureHelper.minIntrinsicHeight(this@OfferConstraintMeasurePolicy, this, measurables, height)

    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = IntrinsicMeasureHelper.minIntrinsicWidth(this@OfferConstraintMeasurePolicy, this, measurables, height)
}
