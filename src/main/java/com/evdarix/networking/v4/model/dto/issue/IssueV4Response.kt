/*
 * Gson target for one catalogue issue. The tree nests: a version holds issues, and an issue holds
 * its version and add-ins, which are issues themselves. Every field except mid is declared
 * nullable, because the server may leave it out. The year, month and day fields come as numbers
 * alongside the text date.
 */
package com.evdarix.networking.v4.model.dto.issue

import com.evdarix.networking.v4.model.dto.version.VersionV4Response
import com.google.gson.annotations.SerializedName

/**
 * A catalogue issue. date is "yyyy-MM-dd"; number comes as text.
 */
data class IssueV4Response(
    @SerializedName("mid")
    val mid: String,
    @SerializedName("name")
    val name: String?,
    @SerializedName("date")
    val date: String?,
    @SerializedName("year")
    val year: Int?,
    @SerializedName("month")
    val month: Int?,
    @SerializedName("day")
    val day: Int?,
    @SerializedName("number")
    val number: String?,
    @SerializedName("is_free")
    val isFree: Boolean?,
    @SerializedName("has_right")
    val hasRight: Boolean?,
    @SerializedName("product_ids")
    val productIds: List<String>?,
    @SerializedName("version")
    val version: VersionV4Response?,
    @SerializedName("releases")
    val releases: List<Release>?,
    @SerializedName("preview")
    val preview: Preview?,
    @SerializedName("add_ins")
    val addIns: List<IssueV4Response>?
) {
    /** One downloadable format of the issue ("x-ml-pdf", "package-451"), size in bytes. */
    data class Release(
        @SerializedName("format")
        val format: String?,
        @SerializedName("size")
        val size: Long?
    )

    /**
     * Only the preview's mid is read. It can be null, like the preview itself.
     */
    data class Preview(
        @SerializedName("mid")
        val mid: String?
    )
}
