package evdarix.onereader

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/** Scrolls the mini summary until the target article starts the list. */
class SmoothScroller(context: Context) : LinearSmoothScroller(context) {
    override fun getHorizontalSnapPreference(): Int = SNAP_TO_START

    override fun getVerticalSnapPreference(): Int = SNAP_TO_START
}
