package com.evdarix.networking.v5.model.dto.user

import com.google.gson.annotations.SerializedName

/**
 * getLogoutUrl turns a null url into an empty string.
 */
data class UserSsoLogoutResponse (
    /**
     * Return url of logout for SSO
     *
     * *Note*: This may be `null`.
     */
    @SerializedName("url")
    val url: String?
)
