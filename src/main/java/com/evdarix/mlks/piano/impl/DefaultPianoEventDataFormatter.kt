/*
 * Turns issues, titles and article maps into the strings sent with events, mostly two parts joined
 * by an underscore.
 */
package com.evdarix.mlks.piano.impl

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.piano.PianoEventDataFormatter
import java.text.SimpleDateFormat
import java.util.Locale

class DefaultPianoEventDataFormatter : PianoEventDataFormatter {
    /**
     * Gives a zero-padded year-month-day string with digits in the device's default locale; an
     * issue without a date formats as an empty string.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    override fun formatIssueDate(issue: KCIssue?): String {
        return issue?.date?.let {
            dateFormat.format(it)
        } ?: ""
    }

    override fun formatIssueName(issue: KCIssue?): String {
        val title = issue?.parentVersion?.parentTitle?.name
        val version = issue?.parentVersion?.name
        // Missing parts become the text "null", so an issue with no parent version gives
        // "null_null", not an empty string.
        return "${title}_${version}"
    }

    override fun formatArticle(article: Map<*, *>): String {
        val name = article["title"]
        val rubric = article["rubric"]
        return "${name}_${rubric}"
    }

    override fun formatTitleName(title: KCTitle): String {
        // If getMainVersion returns null, the part after the underscore reads "null".
        return "${title.name}_${KCTitle.getMainVersion(title)?.name}"
    }
}
