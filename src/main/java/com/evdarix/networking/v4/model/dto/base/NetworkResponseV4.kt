package com.evdarix.networking.v4.model.dto.base

/**
 * A JSON-RPC 2.0 response: the result's value, or the error (a NetworkErrorResponseV4 for an
 * error answered by the server, any other Throwable for a failed call).
 */
data class NetworkResponseV4<T>(
    val id: String?,
    val result: Result<T>?,
    val error: Throwable?
) {
    data class Result<T>(val value: T?)

    companion object {
        fun <T> fromError(requestId: String?, error: Throwable): NetworkResponseV4<T> =
            NetworkResponseV4(id = requestId, result = null, error = error)
    }
}
