package com.evdarix.networking.v4.model.dto.base

import com.google.gson.annotations.SerializedName

/**
 * A JSON-RPC 2.0 request. A null method lets the client put the one of the service it calls.
 */
data class RequestParamsV4(
    @SerializedName("method")
    val method: String? = null,
    @SerializedName("id")
    val id: String,
    @SerializedName("params")
    val params: Any?
) {
    @SerializedName("jsonrpc")
    val jsonrpc: String = "2.0"
}
