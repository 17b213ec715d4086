package com.evdarix.networking.v5.model.error

/**
 * A login redirect arrived while no login state was pending.
 */
class NoStateError : Throwable("No pending login state")
