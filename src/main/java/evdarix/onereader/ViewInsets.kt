package evdarix.onereader

import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets

/**
 * Runs [block] with the system bar and cutout insets each time the window dispatches them.
 */
fun View.doOnApplyWindowInsets(block: (Insets) -> Unit) = InsetsHelper.doOnApplyInsets(this, block)

/** Sets the given sides; the others keep their padding. */
fun View.applyPadding(
    left: Int = paddingLeft,
    top: Int = paddingTop,
    right: Int = paddingRight,
    bottom: Int = paddingBottom,
) = ViewPaddingUtils.applyPadding(this, left, top, right, bottom)

fun View.applyHorizontalPadding(leftPadding: Int, rightPadding: Int) = applyPadding(left = leftPadding, right = rightPadding)

/** Sets the given margins; the others keep theirs. Views without margin layout params are left as they are. */
fun View.applyMargin(
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null,
) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
    layoutParams = params
}
