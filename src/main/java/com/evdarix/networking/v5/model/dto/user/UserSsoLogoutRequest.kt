/*
 * Body of logoutSso: the address the logout page returns to.
 */
package com.evdarix.networking.v5.model.dto.user

import com.google.gson.annotations.SerializedName

data class UserSsoLogoutRequest(
    @SerializedName("redirect_uri")
    val redirectUri: String
)
