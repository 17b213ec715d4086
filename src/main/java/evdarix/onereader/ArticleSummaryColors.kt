/*
 * Extension functions give each part of a summary article row its colour for the receiver display
 * mode. Most pass straight through to the shared summary colour helpers, so a row follows LIGHT,
 * DARK or, under AUTO, the system night mode.
 */
package evdarix.onereader

import android.content.Context
import android.content.res.ColorStateList
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode

// The colours of a summary article row (ArticleSummaryViewHolder) in each display mode.

fun DisplayMode.separatorColor(context: Context): Int =
    summaryColor(context, R.color.or_summary_input_background_light, R.color.or_summary_input_background_dark)

/**
 * Resolves to the top-level titleColor(mode, context), with the receiver passed as the mode.
 */
fun DisplayMode.titleColor(context: Context): Int = titleColor(this, context)

fun DisplayMode.subtitleColor(context: Context): Int = descriptionColor(this, context)

fun DisplayMode.rubricTextColor(context: Context): Int = resolveRubricTint(context)

fun DisplayMode.rubricBackgroundTint(context: Context): ColorStateList = resolveRubricBackground(context)

fun DisplayMode.readingTimeTint(context: Context): ColorStateList = iconTint(this, context)

fun DisplayMode.bookmarkTint(context: Context): ColorStateList =
    summaryColors(context, R.color.or_summary_accent_light, R.color.or_summary_accent_dark)
