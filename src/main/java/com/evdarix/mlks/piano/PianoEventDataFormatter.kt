/*
 * Turns issues, titles and article maps into strings, and the issue name and date calls accept
 * null issues.
 */
package com.evdarix.mlks.piano

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTitle

interface PianoEventDataFormatter {

    fun formatIssueName(issue: KCIssue?): String

    fun formatIssueDate(issue: KCIssue?): String

    fun formatArticle(article: Map<*, *>): String

    fun formatTitleName(title: KCTitle): String
}
