package com.evdarix.lib.mlkc.utilities.purchase.callbacks

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Outcome of one purchase flow: the purchase is null unless Play reported it and its signature
 * was verified.
 */
interface OnPurchaseUpdatedListener {
    fun onPurchaseUpdated(result: BillingResult, purchase: Purchase?)
}
