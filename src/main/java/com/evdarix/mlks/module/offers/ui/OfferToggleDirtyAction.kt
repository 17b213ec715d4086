package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/** Flips the state and marks the constraint set as dirty. */
class OfferToggleDirtyAction(
    private val state: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl,
) : () -> Unit {
    /**
     * Flipping makes every call a real change of the state, so readers see each call.
     */
    override fun invoke() {
        state.value = !state.value
        dsl.knownDirty = true
    }

}
