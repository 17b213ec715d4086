package com.evdarix.networking.v4.model.dto.member

import com.google.gson.annotations.SerializedName

/**
 * A member's credentials, as sent to authenticate and to the rights methods.
 */
data class MemberSyncV4Params(
    @SerializedName("params")
    val params: Params
) {
    data class Params(
        @SerializedName("username")
        val username: String?,
        @SerializedName("password")
        val password: String?
    )
}
