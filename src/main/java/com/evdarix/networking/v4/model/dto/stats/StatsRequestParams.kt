package com.evdarix.networking.v4.model.dto.stats

import com.evdarix.networking.v4.model.dto.auth.AuthV4Params
import com.google.gson.annotations.SerializedName

/**
 * Params of "add_hits": the device and app, the member when analytics is on, and the hits.
 */
data class StatsRequestParams(
    @SerializedName("point_of_sale")
    val kioskPointOfSaleMid: String,
    @SerializedName("auth")
    val auth: AuthV4Params,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("phone_model")
    val phoneModel: String?,
    @SerializedName("os_version")
    val osVersion: String,
    @SerializedName("package_name")
    val packageName: String,
    @SerializedName("app_name")
    val appName: String,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("member")
    val memberMid: String?,
    @SerializedName("tags")
    val tags: List<Map<String, Any>>
)
