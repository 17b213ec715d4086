package com.evdarix.lib.mlkc.operations.dtos

import com.google.gson.annotations.SerializedName

/**
 * The result of API v4 issue.retrieve ({"value":[issue]}), as KCGetIssueOperation reads it. Every
 * field has a default, so Gson fills the fields the answer leaves out with them.
 */
data class GetIssueDto(
    @SerializedName("value")
    val value: List<IssueDto> = emptyList()
) {
    data class IssueDto(
        @SerializedName("mid")
        val mid: String = "",
        @SerializedName("year")
        val year: Int? = null,
        @SerializedName("month")
        val month: Int? = null,
        @SerializedName("day")
        val day: Int? = null,
        @SerializedName("date")
        val date: String? = null,
        @SerializedName("product_ids")
        val productIds: List<String> = emptyList(),
        @SerializedName("version")
        val version: VersionDto? = null,
        @SerializedName("releases")
        val releases: List<ReleaseDto> = emptyList()
    )

    data class VersionDto(
        @SerializedName("mid")
        val mid: String? = null
    )

    /** One downloadable format of the issue, size in bytes. */
    data class ReleaseDto(
        @SerializedName("format")
        val format: String = "",
        @SerializedName("size")
        val size: Long? = null
    )
}
