package com.evdarix.mlks.core

import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCPurchaseProductOperation
import com.evdarix.mlks.R

/**
 * Tells the user when a purchase ends without being bought. The root activity registers it on the
 * KCContext while it lives; a bought issue shows itself, as owned.
 */
class KSPurchaseListener(private val activity: KSRootActivity) : KCPurchaseProductOperation.ContextListener {

    override fun contextDidPurchaseProduct(operation: KCPurchaseProductOperation) {}

    override fun contextDidFailToPurchaseProduct(operation: KCPurchaseProductOperation, error: KCBaseOperation.Error) {
        activity.showMessage(R.string.ks_purchase_failed_title, R.string.ks_purchase_failed_text)
    }
}
