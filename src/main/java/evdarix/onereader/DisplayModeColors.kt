/*
 * Map each display mode to its matching rubric background, loading indicator and rubric tint
 * colours from resources, so views can be styled for automatic, light or dark display.
 */
package evdarix.onereader

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode

internal fun DisplayMode.resolveRubricBackground(context: Context): ColorStateList {
    return ContextCompat.getColorStateList(
        context, when (this) {
            // The when is exhaustive over the three modes, so a new DisplayMode value will not
            // compile until each function here gains a branch.
            DisplayMode.AUTO -> R.color.or_rubric_background
            DisplayMode.LIGHT -> R.color.or_rubric_background_light
            DisplayMode.DARK -> R.color.or_rubric_background_dark
        }
    )!!
}

internal fun DisplayMode.resolveLoadingColor(context: Context): ColorStateList {
    // Wraps one resolved colour so every view state uses it.
    return ColorStateList.valueOf(
        ContextCompat.getColor(
            context, when (this) {
                DisplayMode.AUTO -> R.color.or_loading_color
                DisplayMode.LIGHT -> R.color.or_loading_color_light
                DisplayMode.DARK -> R.color.or_loading_color_dark
            }
        )
    )
}

internal fun DisplayMode.resolveRubricTint(context: Context): Int {
    return ContextCompat.getColor(
        context, when (this) {
            DisplayMode.AUTO -> R.color.or_rubric_tint
            DisplayMode.LIGHT -> R.color.or_rubric_tint_light
            DisplayMode.DARK -> R.color.or_rubric_tint_dark
        }
    )
}
