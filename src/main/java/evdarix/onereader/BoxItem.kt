package evdarix.onereader

import android.graphics.RectF
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.BoxIcon

/**
 * A box as the page view draws it: its bounds as page fractions, the page it is on, and the
 * colours of its frame and icon.
 */
data class BoxItem(
    val box: Box,
    val bounds: RectF,
    val pageNumber: Int,
    val color: Int,
    val iconBox: BoxIcon?,
    val iconColor: Int,
)

object BoxRectMapper {
    /** The box frame as a rect of page fractions; an empty rect for no box. */
    fun toRectF(box: Box?): RectF = box?.frame?.let { RectF(it.x, it.y, it.x + it.width, it.y + it.height) } ?: RectF()
}
