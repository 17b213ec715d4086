/*
 * Helpers for the shared-element transition into the reader.
 */
package com.evdarix.mlks.utils

import android.app.Activity
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.drawToBitmap

object OneReaderUtils {
    /**
     * Returns null instead of throwing when the view cannot be drawn, such as before layout.
     */
    fun drawBitmap(sharedImageView: ImageView) =
        try {
            sharedImageView.drawToBitmap()
        } catch (exception: Exception) {
            null
        }

    fun initActivityOptionCompat(
        activity: Activity,
        sharedImageView: ImageView?
    ): ActivityOptionsCompat? {
        if (sharedImageView != null) {
            // The view's transition name must match the name passed to
            // makeSceneTransitionAnimation for the transition to pair the view.
            sharedImageView.transitionName =
                "oneReaderImageTransition"
            return ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                sharedImageView,
                "oneReaderImageTransition"
            )
        }
        return null
    }
}
