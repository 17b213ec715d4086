/*
 * One member entry of the rights params: its mid and credentials.
 */
package com.evdarix.networking.v4.model.dto.member

import com.google.gson.annotations.SerializedName

data class MemberV4Params(
    @SerializedName("mid")
    val mid: String?,
    @SerializedName("params")
    val params: MemberSyncV4Params
)
