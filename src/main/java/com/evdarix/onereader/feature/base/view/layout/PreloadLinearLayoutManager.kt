package com.evdarix.onereader.feature.base.view.layout

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A linear layout manager that also lays out [preloadPages] pages beyond the visible one on each
 * side, so the neighbouring articles are ready before a swipe shows them.
 */
class PreloadLinearLayoutManager @JvmOverloads constructor(
    context: Context,
    orientation: Int = RecyclerView.HORIZONTAL,
    reverseLayout: Boolean = false,
    private val preloadPages: Int = 1
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        val page = if (orientation == HORIZONTAL) width else height
        extraLayoutSpace[0] = page * preloadPages
        extraLayoutSpace[1] = page * preloadPages
    }
}
