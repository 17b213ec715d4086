package evdarix.onereader

import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws one dot per item along the bottom of a horizontal list, the first visible item's dot in
 * the active colour (the tutorial's pages, the slideshow's images).
 */
class PageIndicatorDecoration : RecyclerView.ItemDecoration() {
    private var padding = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var activeColor = 0
    private var inactiveColor = 0

    fun setPadding(padding: Float) {
        this.padding = padding
    }

    fun setActiveColor(color: Int) {
        activeColor = color
    }

    fun setInactiveColor(color: Int) {
        inactiveColor = color
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: return
        if (count < 2) return
        // Without a padding set (the slideshow sets none), the dots are 16dp apart
        val padding = padding.takeIf { it > 0f } ?: (16 * parent.resources.displayMetrics.density)
        val radius = padding / 4
        val totalWidth = (count - 1) * padding
        val startX = (parent.width - totalWidth) / 2f
        val y = parent.height - padding / 2
        val active = (parent.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
        for (i in 0 until count) {
            paint.color = if (i == active) activeColor else inactiveColor
            c.drawCircle(startX + i * padding, y, radius, paint)
        }
    }
}
