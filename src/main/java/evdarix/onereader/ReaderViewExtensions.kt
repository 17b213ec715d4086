package evdarix.onereader

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.WindowCompat

/** The reader's preferences (display mode, tutorial seen). */
fun Context.preferenceManager(): SharedPreferences = DeviceUtils.preferences(this)

val Context.isPhone: Boolean
    get() = PhoneChecker.isPhone(this)

fun View.updatePaddings(
    left: Int = paddingLeft,
    top: Int = paddingTop,
    right: Int = paddingRight,
    bottom: Int = paddingBottom
) = setPadding(left, top, right, bottom)

/** Sets the given margins, keeping the others; a view without margins is left as it is. */
fun View.updateMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
    layoutParams = params
}

/** Hands the system bars' and cutout's insets to [block] each time the window gives them. */
fun View.applySystemBarsInsets(block: (Insets) -> Unit) = InsetsHelper.doOnApplyInsets(this, block)

@Suppress("DEPRECATION")
fun Activity.setSystemBarsColor(color: Int) {
    window.statusBarColor = color
    window.navigationBarColor = color
}

/** Dark bar icons on light content when [light]. */
fun Activity.setLightSystemBars(light: Boolean) {
    WindowCompat.getInsetsController(window, window.decorView).apply {
        isAppearanceLightStatusBars = light
        isAppearanceLightNavigationBars = light
    }
}
