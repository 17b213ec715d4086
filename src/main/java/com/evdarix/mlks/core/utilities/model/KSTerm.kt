package com.evdarix.mlks.core.utilities.model

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm

/**
 * Term look-ups of the kiosk screens.
 */
object KSTerm {

    /**
     * The purchasable terms covering the issue that can be shown with a price: those whose
     * product the store knows.
     */
    @JvmStatic
    fun getDisplayableTermsForIssue(issue: KCIssue): List<KCTerm> =
        KCTerm.getTermsForScopedIssue(issue).filter { KCTerm.getProduct(it) != null }
}
