package com.evdarix.lib.mlkc

import com.evdarix.lib.mlkc.context.KCContext

/**
 * Entry point of the core library, built once from its context.
 */
class KC(private val kcContext: KCContext) {

    fun context(): KCContext = kcContext
}
