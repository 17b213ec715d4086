package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.models

/**
 * One owned store purchase uploaded by "purchase.restore": type is "item" or "subscription".
 */
data class Restore(
    val type: String,
    val token: String,
    val productId: String,
)
