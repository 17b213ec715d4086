package com.evdarix.mlks.utils

import android.content.Context
import android.widget.Toast
import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager
import com.evdarix.mlks.R

/**
 * Tells the user how a restore of the store purchases went.
 */
object RestoreUtils {

    /**
     * Restores the store purchases, then tells how many came back; nothing happens without a
     * purchase manager.
     */
    @JvmStatic
    fun restore(context: Context, purchaseManager: KCPurchaseManager?) {
        purchaseManager?.restoreTransactions { numberOfRestoredTransactions ->
            showToastForPurchasesRestoredResult(context, numberOfRestoredTransactions)
        }
    }

    @JvmStatic
    fun showToastForPurchasesRestoredResult(context: Context, numberOfRestoredTransactions: Int) {
        val text = if (numberOfRestoredTransactions > 0) {
            context.resources.getQuantityString(R.plurals.ks_restore_purchases_restored, numberOfRestoredTransactions, numberOfRestoredTransactions)
        } else {
            context.getString(R.string.ks_restore_purchases_none)
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
