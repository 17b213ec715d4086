/*
 * Gson model of a single user right: a required id, optional issue dates and issue number ranges,
 * and several mid string fields.
 */
package com.evdarix.networking.v5.model.dto.rights

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Each property maps to the snake_case JSON key in its annotation; titleMid alone is a non-null
 * string, defaulting to empty.
 */
data class RightResponse(
    @SerializedName("id")
    var id: String,
    @SerializedName("issue_date")
    var issueDate: Date? = null,
    @SerializedName("issue_date_end")
    var issueDateEnd: Date? = null,
    @SerializedName("issue_date_start")
    var issueDateStart: Date? = null,
    @SerializedName("issue_mid")
    var issueMid: String? = null,
    @SerializedName("issue_number")
    var issueNumber: String? = null,
    @SerializedName("issue_number_end")
    var issueNumberEnd: String? = null,
    @SerializedName("issue_number_start")
    var issueNumberStart: String? = null,
    @SerializedName("point_of_sale_mid")
    var pointOfSaleMid: String? = null,
    @SerializedName("vendor_mid")
    var vendorMid: String? = null,
    @SerializedName("version_mid")
    var versionMid: String? = null,
    @SerializedName("title_mid")
    var titleMid: String = ""
)
