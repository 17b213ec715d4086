package com.evdarix.mlks.utils

import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar

/**
 * Small view helpers of the kiosk screens.
 */
object ViewUtils {

    /** Tints the indeterminate drawable of a progress bar with the given color. */
    @JvmStatic
    fun setIndterminateProgressColor(progressBar: ProgressBar, color: Int) {
        progressBar.indeterminateTintList = ColorStateList.valueOf(color)
    }

    /** Sets the visibility only when it changes. */
    @JvmStatic
    fun switchVisibility(view: View, visibility: Int) {
        if (view.visibility != visibility) {
            view.visibility = visibility
        }
    }
}
