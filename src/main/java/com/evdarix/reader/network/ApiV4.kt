package com.evdarix.reader.network

import kotlin.reflect.KClass

/**
 * A JSON-RPC 2.0 client of API v4: calls [method] of [service] with [params] and hands the
 * response, parsed as [type], to [completion].
 */
interface ApiV4 {
    fun <T : Any> post(
        type: KClass<T>,
        service: String,
        method: String,
        params: Map<String, Any?>,
        completion: (Result<T>) -> Unit
    )
}
