package com.evdarix.lib.mlkc.utilities

import io.realm.Realm
import kotlin.io.use

// Runs the block inside a transaction, then closes this realm.
fun Realm.useTransaction(block: (Realm) -> Unit) {
    use {
        executeTransaction {
            block(this)
        }
    }
}

// Starts an async transaction, hands the block's result to onSuccess, then closes this realm.
fun <T> Realm.useTransactionAsync(block: Realm.() -> T, onSuccess: (T) -> Unit) {
    use {
        // onSuccess is called inside the transaction block, so it runs before the commit, on
        // Realm's background thread.
        executeTransactionAsync({ transaction ->
            onSuccess(block(transaction))
        })
    }
}
