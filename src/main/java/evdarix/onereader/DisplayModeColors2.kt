/*
 * Picks light or dark colour resources for the summary screens by display mode and returns them as
 * colour ints or single-colour ColorStateLists. summaryColor decides between dark and light, and
 * summaryColors wraps that one colour. The DisplayModeColors2 members and the top-level helpers
 * either name a resource pair or reuse another member, so parts that share a role keep the same
 * colour.
 */
package evdarix.onereader

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode

/**
 * The colour of [light] or [dark] for this display mode; AUTO follows the system's night mode.
 */
internal fun DisplayMode.summaryColor(context: Context, @ColorRes light: Int, @ColorRes dark: Int): Int {
    // LIGHT and DARK are fixed. AUTO reads the night bits of the given context's configuration, so
    // the answer follows that context: a uiMode with UI_MODE_NIGHT_YES picks the dark resource.
    val isDark = when (this) {
        DisplayMode.LIGHT -> false
        DisplayMode.DARK -> true
        DisplayMode.AUTO -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }
    return ContextCompat.getColor(context, if (isDark) dark else light)
}

/**
 * The list holds that one colour for every state, so pressed or disabled states get no other
 * shade.
 */
internal fun DisplayMode.summaryColors(context: Context, @ColorRes light: Int, @ColorRes dark: Int): ColorStateList =
    ColorStateList.valueOf(summaryColor(context, light, dark))

/**
 * The colours of the summary's search bar, its result counter and toolbar buttons in each display
 * mode.
 */
object DisplayModeColors2 {

    fun getIconTint(mode: DisplayMode, context: Context) =
        mode.summaryColors(context, R.color.or_summary_icon_light, R.color.or_summary_icon_dark)

    fun backgroundTint(mode: DisplayMode, context: Context) =
        mode.summaryColors(context, R.color.or_summary_background_light, R.color.or_summary_background_dark)

    fun inputBackgroundTint(mode: DisplayMode, context: Context) =
        mode.summaryColors(context, R.color.or_summary_input_background_light, R.color.or_summary_input_background_dark)

    // This is the same as the toolbar icon tint.
    fun searchIconTint(mode: DisplayMode, context: Context) = getIconTint(mode, context)

    fun cancelButtonTextColor(mode: DisplayMode, context: Context) =
        mode.summaryColors(context, R.color.or_summary_accent_light, R.color.or_summary_accent_dark)

    fun editTextColor(mode: DisplayMode, context: Context) = resolveTextColor(mode, context)

    fun hintTextColor(mode: DisplayMode, context: Context) =
        mode.summaryColors(context, R.color.or_summary_secondary_text_light, R.color.or_summary_secondary_text_dark)

    // The cursor, the counter background and the retry button share the accent pair with the
    // cancel button.
    fun cursorColor(mode: DisplayMode, context: Context) = cancelButtonTextColor(mode, context)

    // Labels and edited text both use the main text pair.
    fun labelTextColor(mode: DisplayMode, context: Context) = resolveTextColor(mode, context)

    fun counterTextColor(mode: DisplayMode, context: Context) =
        mode.summaryColors(context, R.color.or_summary_on_accent_light, R.color.or_summary_on_accent_dark)

    fun counterBackgroundTint(mode: DisplayMode, context: Context) = cancelButtonTextColor(mode, context)

    fun resolveTextColor(mode: DisplayMode, context: Context) =
        mode.summaryColors(context, R.color.or_summary_text_light, R.color.or_summary_text_dark)
}

// The empty search states (SummarySearchEmptyView).

fun iconTint(mode: DisplayMode, context: Context): ColorStateList = DisplayModeColors2.getIconTint(mode, context)

/**
 * Returns a plain int, unlike the ColorStateList helpers around it. Summary article rows reuse it
 * for their titles.
 */
fun titleColor(mode: DisplayMode, context: Context): Int =
    mode.summaryColor(context, R.color.or_summary_text_light, R.color.or_summary_text_dark)

fun descriptionColor(mode: DisplayMode, context: Context): Int =
    mode.summaryColor(context, R.color.or_summary_secondary_text_light, R.color.or_summary_secondary_text_dark)

fun retryTint(mode: DisplayMode, context: Context): ColorStateList = DisplayModeColors2.counterBackgroundTint(mode, context)

/**
 * On-accent text, which matches the search counter text drawn over the same accent.
 */
fun retryTextColor(mode: DisplayMode, context: Context): ColorStateList = DisplayModeColors2.counterTextColor(mode, context)

fun rippleColor(mode: DisplayMode, context: Context): ColorStateList =
    mode.summaryColors(context, R.color.or_summary_ripple_light, R.color.or_summary_ripple_dark)
