package com.evdarix.networking.v5.model.dto.auth

import com.google.gson.annotations.SerializedName

/**
 * Login/password login: answered by a 302 to redirectUri with the tokens in its fragment.
 */
data class AuthMemberLoginV5Request(
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("login")
    val login: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("redirect_uri")
    val redirectUri: String,
    @SerializedName("member_database_mid")
    val memberDatabaseMid: String
)
