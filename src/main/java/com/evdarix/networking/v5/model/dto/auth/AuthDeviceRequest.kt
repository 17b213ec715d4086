/*
 * JSON body of loginForDevice, which asks for device tokens; SerializedName fixes each snake_case
 * key.
 */
package com.evdarix.networking.v5.model.dto.auth

import com.google.gson.annotations.SerializedName

data class AuthDeviceRequest(
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("client_secret")
    val clientSecret: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("member_database_mid")
    val memberDatabaseMid: String
)
