/*
 * Hands a view its combined system bar and cutout insets whenever they are dispatched, and sets
 * padding from given edges.
 */
package evdarix.onereader

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Window insets for the reader screens: the system bars and the display cutout together.
 */
object InsetsHelper {

    fun doOnApplyInsets(view: View, block: (Insets) -> Unit) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, windowInsets ->
            block(
                windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                )
            )
            // Returned unconsumed, so the view's children still receive the insets.
            windowInsets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Takes left, right, top, bottom and reorders them into setPadding's left, top, right, bottom.
     */
    fun applyInsets(view: View, left: Int, right: Int, top: Int, bottom: Int) {
        view.setPadding(left, top, right, bottom)
    }
}
