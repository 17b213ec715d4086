package com.evdarix.mlks.module.offers.ui

import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.designInfoProvider

/** Registers the measurer as design info provider in the semantics. */
class OfferDesignInfoAction(
    private val measurer: Measurer2,
) : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsPropertyReceiver: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
        // Sets the measurer as design info provider for the node this lambda is applied to.
        semanticsPropertyReceiver.designInfoProvider = measurer
    }

}
