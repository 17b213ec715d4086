/*
 * Inner params of the push registration: sandbox flag, app uid, token.
 */
package com.evdarix.networking.v4.model.dto.push

import com.google.gson.annotations.SerializedName

data class PushParams(
    @SerializedName("sandbox")
    val sandbox: Boolean,
    @SerializedName("app_uid")
    val appUid: String,
    @SerializedName("token")
    val token: String
)
