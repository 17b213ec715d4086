package com.evdarix.networking.v4.model.dto.purchase

import com.evdarix.networking.v4.model.dto.auth.AuthV4Params
import com.google.gson.annotations.SerializedName

/**
 * Params of "purchase_with_term": a store purchase of a subscription term, for this device.
 */
data class PurchaseWithTermRequestParams(
    @SerializedName("point_of_sale")
    val kioskPointOfSaleMid: String,
    @SerializedName("auth")
    val auth: AuthV4Params,
    @SerializedName("product_id")
    val productId: String,
    @SerializedName("receipt")
    val purchaseToken: String,
    @SerializedName("term")
    val termMid: String,
    @SerializedName("price")
    val price: String?,
    @SerializedName("device_id")
    val deviceId: String?,
    @SerializedName("payment_service_provider")
    val paymentServiceProvider: String
)
