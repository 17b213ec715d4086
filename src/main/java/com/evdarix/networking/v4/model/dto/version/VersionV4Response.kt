/*
 * One version of a title, with its issues and, for an add-in, its title.
 */
package com.evdarix.networking.v4.model.dto.version

import com.evdarix.networking.v4.model.dto.issue.IssueV4Response
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import com.google.gson.annotations.SerializedName

data class VersionV4Response(
    @SerializedName("mid")
    val mid: String,
    @SerializedName("name")
    val name: String?,
    @SerializedName("is_main")
    private val main: Boolean?,
    @SerializedName("issues")
    val issues: List<IssueV4Response>?,
    @SerializedName("title")
    val title: TitleV4Response?
) {
    /**
     * main is private, so Gson fills it from is_main while callers read it here. It is null when
     * the JSON has no is_main.
     */
    fun isMain(): Boolean? = main
}
