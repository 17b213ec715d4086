package evdarix.onereader

import android.view.View
import androidx.core.graphics.Insets

/**
 * Padding helpers for views laid out under the system bars.
 */
object ViewPaddingUtils {

    /**
     * Sets the given sides; the others keep their padding.
     */
    fun applyPadding(
        view: View,
        left: Int = view.paddingLeft,
        top: Int = view.paddingTop,
        right: Int = view.paddingRight,
        bottom: Int = view.paddingBottom
    ) {
        view.setPadding(left, top, right, bottom)
    }

    fun applyInsetsListener(view: View, block: (Insets) -> Unit) {
        InsetsHelper.doOnApplyInsets(view, block)
    }
}
