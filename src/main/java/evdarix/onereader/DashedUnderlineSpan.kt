/*
 * Draws a span's text unchanged, with a dashed, round-capped underline below its baseline in a
 * color resource resolved against the context's theme. Sizes are dp values converted to pixels
 * with the display density. The stroke is 2 dp, dashes and gaps are twice that, and the line sits
 * 4 dp under the baseline. getSize reports the width of the span's characters, while draw
 * underlines the width of the constructor's text as measured with the drawing paint.
 */
package evdarix.onereader

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.style.ReplacementSpan
import android.util.TypedValue

import androidx.annotation.ColorRes

internal class DashedUnderlineSpan(
    private val context: Context,
    @ColorRes private val color: Int,
    private val text: String
) : ReplacementSpan() {

    private var width: Int = 0
    private var measuredWidth: Float = 0F
    private var measured: Boolean = false
    private val strokeWidth = dp(2)
    private val dashLength = strokeWidth * 2
    private val underlineOffset = dp(4)

    /**
     * The paint is built on first use, so the color resource and theme are read then.
     */
    private val paintLazy by lazy { createPaint() }

    private fun createPaint(): Paint = Paint().apply {
        color = context.resources.getColor(this@DashedUnderlineSpan.color, context.theme)
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(dashLength, dashLength), 0f)
        strokeWidth = this@DashedUnderlineSpan.strokeWidth
        strokeCap = Paint.Cap.ROUND
    }

    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }

    fun dp(value: Int): Float {
        return dpToPx(value.toFloat())
    }


    fun getPaint(): Paint {
        return paintLazy
    }

    override fun draw(canvas: Canvas, sequence: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: android.graphics.Paint) {
        canvas.drawText(sequence?:"", start, end, x, y.toFloat(), paint)
        if(!measured) measuredWidth = paint.measureText(text)
        val path = Path()
        path.moveTo(x, y + underlineOffset)
        path.lineTo(x + measuredWidth, y + underlineOffset.toFloat())
        canvas.drawPath(path, getPaint())
    }

    override fun getSize(paint: android.graphics.Paint, sequence: CharSequence?, start: Int, end: Int, fontMetrics: android.graphics.Paint.FontMetricsInt?): Int {
        // The measured width is truncated to an int.
        width = paint.measureText(sequence, start, end).toInt()
        return width
    }
}
