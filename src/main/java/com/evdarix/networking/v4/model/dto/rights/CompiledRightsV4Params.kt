package com.evdarix.networking.v4.model.dto.rights

import com.evdarix.networking.v4.model.dto.auth.AuthV4Params
import com.evdarix.networking.v4.model.dto.member.MemberV4Params
import com.google.gson.annotations.SerializedName

/**
 * kiosk is the device id; members is empty when nobody is logged in.
 */
data class CompiledRightsV4Params(
    @SerializedName("auth")
    val auth: AuthV4Params,
    @SerializedName("point_of_sale")
    val kioskPointOfSaleMid: String?,
    @SerializedName("kiosk")
    val kiosk: String?,
    @SerializedName("members")
    val members: List<MemberV4Params>
)
