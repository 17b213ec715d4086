package com.evdarix.networking.v4.model.dto.push

import com.evdarix.networking.v4.model.dto.auth.AuthV4Params
import com.google.gson.annotations.SerializedName

/**
 * Params of "register": the push token of this device.
 */
data class PushRequestParams(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("auth")
    val auth: AuthV4Params,
    @SerializedName("point_of_sale")
    val kioskPointOfSaleMid: String,
    @SerializedName("params")
    val params: PushParams
)
