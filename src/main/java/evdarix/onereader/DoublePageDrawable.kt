/*
 * Draws two bitmaps side by side as one drawable, scaling the shorter one up so both share a
 * height. The constructor computes the scaled sizes and the intrinsic size once. draw splits the
 * bounds where the left page, kept at its aspect ratio, fills the bounds height. Alpha and color
 * filter go through one shared paint.
 */
package evdarix.onereader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics

import evdarix.milibrisreader.roundToInt

class DoublePageDrawable(
    private val leftBitmap: Bitmap,
    private val rightBitmap: Bitmap
) : Drawable() {

    private var leftWidth: Float
    private var leftHeight: Float
    private var rightWidth: Float
    private var rightHeight: Float

    private val leftRect: Rect
    private val rightRect: Rect

    private val paint: Paint
    private val intrinsicWidth: Int
    private val intrinsicHeight: Int

    init {
        leftRect = android.graphics.Rect()
        rightRect = android.graphics.Rect()
        paint = Paint()
        // Sizes are scaled to medium density (160 dpi), so a bitmap with a density of 320 reports
        // half its pixel size.
        leftWidth = leftBitmap.getScaledWidth(DisplayMetrics.DENSITY_MEDIUM).toFloat()
        leftHeight = leftBitmap.getScaledHeight(DisplayMetrics.DENSITY_MEDIUM).toFloat()
        rightWidth = rightBitmap.getScaledWidth(DisplayMetrics.DENSITY_MEDIUM).toFloat()
        rightHeight = rightBitmap.getScaledHeight(DisplayMetrics.DENSITY_MEDIUM).toFloat()

        //normalize the heights
        // image with smaller height will need to grow to match the height of the other image
        if (leftHeight < rightHeight) {
            // With a 100x200 left page and a 150x300 right page, ratio is 1.5, the left becomes
            // 150x300 and the intrinsic size is 300x300.
            val ratio = rightHeight / leftHeight
            leftWidth *= ratio
            leftHeight *= ratio
        } else if (leftHeight > rightHeight) {
            val ratio = leftHeight / rightHeight
            rightWidth *= ratio
            rightHeight *= ratio
        }
        intrinsicWidth = Math.round(leftWidth + rightWidth)
        intrinsicHeight = Math.round(leftHeight)
    }

    override fun draw(canvas: Canvas) {
        val bounds: Rect = bounds
        // The bounds height times the left aspect ratio, plus bounds.top: for bounds 300 high at
        // top 0 and a 150x300 left page this is 150, and the right page fills from there to
        // bounds.right.
        val leftBoundsWidth: Int = (bounds.top + bounds.height() * leftWidth / leftHeight).roundToInt()
        val rightBoundsLeft: Int = leftBoundsWidth
        leftRect.set(0, 0, leftBoundsWidth, bounds.top + bounds.height())
        // The right page is drawn only when the left bitmap has not been recycled.
        if (!leftBitmap.isRecycled()) {
            canvas.drawBitmap(leftBitmap, null, leftRect, paint)
            rightRect.set(rightBoundsLeft, 0, bounds.right, bounds.bottom)
            if (!rightBitmap.isRecycled()) {
                canvas.drawBitmap(rightBitmap, null, rightRect, paint)
            }
        }
    }

    override fun getIntrinsicHeight(): Int {
        return intrinsicHeight
    }

    override fun getIntrinsicWidth(): Int {
        return intrinsicWidth
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        // Full alpha reports OPAQUE, partial alpha reports TRANSLUCENT and zero alpha reports TRANSPARENT.
        return if(paint.alpha == 255) PixelFormat.OPAQUE
        else if (paint.alpha > 0) PixelFormat.TRANSLUCENT
        else if (paint.alpha >= 0) PixelFormat.TRANSPARENT
        else PixelFormat.UNKNOWN
    }
}
