/*
 * Gson shape of a rights answer: one list under "rights".
 */
package com.evdarix.networking.v5.model.dto.rights

import com.google.gson.annotations.SerializedName

data class RightsResponse(
    @SerializedName("rights")
    val rights: List<RightResponse>
)
