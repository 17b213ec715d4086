package com.evdarix.components.utils

import android.text.Html
import android.widget.TextView

/**
 * Shows the text as HTML (colours, bold, links).
 */
fun TextView.setHTMLText(html: String) {
    text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
}
