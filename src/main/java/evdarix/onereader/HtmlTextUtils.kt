/*
 * Turns an HTML string into styled text after removing carriage returns, line feeds and tabs.
 */
@file:JvmName("HtmlTextUtils")

package evdarix.onereader

import android.text.Spanned
import androidx.core.text.HtmlCompat

fun String.toSpannedHtml(): Spanned {
    return HtmlCompat.fromHtml(stripLineBreaks(this), HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
}

fun stripLineBreaks(html: String): String {
    // Breaks are removed, not replaced: "a", newline, "b" becomes "ab", so words split across
    // lines are joined.
    return html.replace("[\\r\\n\\t]".toRegex(), "").trim()
}
