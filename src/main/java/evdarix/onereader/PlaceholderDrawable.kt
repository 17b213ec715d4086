/*
 * Fills its bounds with one colour while reporting the page's width and height as its intrinsic
 * size.
 */
package evdarix.onereader

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A plain [color] surface of the page's size, shown until the page image arrives.
 */
class PlaceholderDrawable(color: Int, private val width: Int, private val height: Int) : Drawable() {
    private val paint = Paint().apply { this.color = color }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, paint)
    }

    /**
     * The intrinsic size lets a view size itself to the page before any image exists; drawing
     * still fills whatever bounds are set.
     */
    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
