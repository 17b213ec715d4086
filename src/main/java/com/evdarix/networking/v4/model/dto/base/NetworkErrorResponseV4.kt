package com.evdarix.networking.v4.model.dto.base

/**
 * The "error" member of a JSON-RPC response, e.g. -42211 for a member that can no longer log in.
 */
class NetworkErrorResponseV4(
    val errorCode: Int,
    message: String?
) : Throwable(message)
