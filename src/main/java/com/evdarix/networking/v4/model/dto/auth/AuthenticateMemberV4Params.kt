/*
 * Params for authenticating a member: kiosk auth, point of sale, member database and the
 * credentials nested under "member".
 */
package com.evdarix.networking.v4.model.dto.auth

import com.evdarix.networking.v4.model.dto.member.MemberSyncV4Params
import com.google.gson.annotations.SerializedName

data class AuthenticateMemberV4Params(
    @SerializedName("auth")
    val auth: AuthV4Params,
    @SerializedName("point_of_sale")
    val kioskPointOfSaleMid: String?,
    @SerializedName("member_database")
    val memberDatabaseMid: String,
    @SerializedName("member")
    val member: MemberSyncV4Params
)
