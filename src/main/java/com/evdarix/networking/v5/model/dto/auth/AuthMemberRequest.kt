package com.evdarix.networking.v5.model.dto.auth

import com.google.gson.annotations.SerializedName

/**
 * Asks for the url of the SSO login page; the page redirects to redirectUri with the tokens and
 * this state in its fragment.
 */
data class AuthMemberRequest(
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("member_database_mid")
    val memberDatabaseMid: String,
    @SerializedName("redirect_uri")
    val redirectUri: String
)
