package com.evdarix.networking.v5.model.error

/**
 * A login redirect carried another state than the pending one.
 */
class InvalidStateError : Throwable("Login state does not match")
