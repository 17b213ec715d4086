/*
 * The "auth" object of V4 params, written as basic_auth and business.
 */
package com.evdarix.networking.v4.model.dto.auth

import com.google.gson.annotations.SerializedName

data class AuthV4Params(
    @SerializedName("basic_auth")
    val username: String?,
    @SerializedName("business")
    val kioskBusinessMid: String?
)
