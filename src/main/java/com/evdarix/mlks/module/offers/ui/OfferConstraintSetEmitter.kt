/*
 * Snapshots the scope's current constraints into a RawConstraintSet by cloning its container
 * object. While either shared state is still empty, both get this snapshot. Once both hold a set,
 * each later snapshot goes to the channel with trySend, which never suspends.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/** Stores the first constraint set of the layout, later ones are sent through the channel. */
class OfferConstraintSetEmitter(
    private val scope: ConstraintLayoutScope,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val secondSet: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        val current = RawConstraintSet(scope.containerObject.clone())
        if (firstSet.value == null || secondSet.value == null) {
            firstSet.value = current
            secondSet.value = firstSet.value
        } else {
            channel.trySend(current)
        }
    }
}
