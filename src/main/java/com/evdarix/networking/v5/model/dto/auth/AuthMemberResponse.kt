/*
 * Body of loginForUser's answer: the login page url.
 */
package com.evdarix.networking.v5.model.dto.auth

import com.google.gson.annotations.SerializedName

data class AuthMemberResponse(
    @SerializedName("url")
    val url: String
)
