/*
 * A toolbar counter that shows the position of the current search result out of the total. It
 * inflates its own layout and is recoloured for each display mode.
 */
package com.evdarix.onereader.feature.summary.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode
import evdarix.onereader.DisplayModeColors2

class ToolbarSummarySearchResultCounter : LinearLayout {

    /**
     * Looked up on first use, after the constructor has inflated the layout.
     */
    private val label: TextView by lazy { findViewById(R.id.label) }
    private val counter: TextView by lazy { findViewById(R.id.counter) }

    constructor(context: Context) : super(context) {
        inflate()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate()
    }

    private fun inflate() {
        View.inflate(context, R.layout.or_toolbar_summary_search_result_counter, this)
    }

    private fun getLabelTextView() = label

    private fun getCounterTextView() = counter

    /**
     * Tints the label text, and both the text and the background of the counter, for the given
     * mode.
     */
    fun setDisplayMode(displayMode: DisplayMode) {
        getLabelTextView().setTextColor(DisplayModeColors2.labelTextColor(displayMode, context))
        getCounterTextView().apply {
            setTextColor(DisplayModeColors2.counterTextColor(displayMode, this@ToolbarSummarySearchResultCounter.context))
            backgroundTintList = DisplayModeColors2.counterBackgroundTint(displayMode, this@ToolbarSummarySearchResultCounter.context)
        }
    }

    fun updateCounter(current: Int, count: Int) {
        // current is zero-based and shown one-based: current 0 with count 5 passes 1 and 5 to the
        // format string.
        getCounterTextView().text = context.getString(R.string.or_summary_search_result_item_counter_format, current + 1, count)
    }

}
