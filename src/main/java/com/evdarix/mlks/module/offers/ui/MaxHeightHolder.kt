/*
 * Keeps a shared Dp state at the largest height ever passed in, so repeated calls can only raise
 * it.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

internal class MaxHeightHolder(private val state: MutableState<Dp>) : ((Dp) -> Unit) {
    override fun invoke(height: Dp) = raiseHeight(height)

    private fun raiseHeight(height: Dp) {
        if (state.value < height) {
            state.value = height
        }
    }
}
