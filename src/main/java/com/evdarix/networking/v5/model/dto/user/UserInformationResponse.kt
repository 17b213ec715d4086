package com.evdarix.networking.v5.model.dto.user

import com.evdarix.networking.RawJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * extra is the member's raw JSON information, kept as text.
 */
data class UserInformationResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("extra")
    @JsonAdapter(RawJsonAdapter::class)
    val extra: String?
)
