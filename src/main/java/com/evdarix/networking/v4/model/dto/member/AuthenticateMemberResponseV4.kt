package com.evdarix.networking.v4.model.dto.member

import com.evdarix.networking.RawJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * info is the member's raw JSON information, kept as text.
 */
data class AuthenticateMemberResponseV4(
    @SerializedName("mid")
    val mid: String?,
    @SerializedName("info")
    @JsonAdapter(RawJsonAdapter::class)
    val info: String?
)
