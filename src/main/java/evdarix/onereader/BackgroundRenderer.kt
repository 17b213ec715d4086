/*
 * Paints the area outside the page's displayed rect in four bands on each draw. When there is no
 * display rect, nothing is drawn.
 */
package evdarix.onereader

import android.graphics.Canvas
import android.graphics.Paint
import com.evdarix.onereader.feature.zoom.view.ZoomView

/**
 * Paints [color] over the canvas around the page: everything outside the page's displayed rect.
 */
class BackgroundRenderer(color: Int) : ZoomView.ZoomRenderer {
    private val paint = Paint().apply { this.color = color }

    override fun draw(zoomView: ZoomView, canvas: Canvas, isFinishing: Boolean) {
        val page = zoomView.displayRect ?: return
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()
        canvas.drawRect(0f, 0f, w, page.top, paint)
        canvas.drawRect(0f, page.bottom, w, h, paint)
        // The side strips cover only the page's height, so each corner is painted once. Example: a
        // page from 100 to 900 on a 1000-wide canvas leaves strips at 0–100 and 900–1000.
        canvas.drawRect(0f, page.top, page.left, page.bottom, paint)
        canvas.drawRect(page.right, page.top, w, page.bottom, paint)
    }
}
