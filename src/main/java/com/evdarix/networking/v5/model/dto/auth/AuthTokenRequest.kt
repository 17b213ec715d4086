/*
 * Body of refreshToken, sending the stored refresh token for new tokens.
 */
package com.evdarix.networking.v5.model.dto.auth

import com.google.gson.annotations.SerializedName

data class AuthTokenRequest(
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("refresh_token")
    val refreshToken: String
)
