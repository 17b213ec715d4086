package com.evdarix.onereader.feature.zoom.view

import android.graphics.Matrix
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import evdarix.onereader.PageSwipeHandler
import kotlin.math.max
import kotlin.math.min

/**
 * Zoom and pan of a [ZoomView]: the image is first fitted in the view (the base matrix), then
 * scaled and moved by pinch, double tap and drag (the zoom matrix), never leaving a gap at an edge
 * that the fitted image did not have.
 */
class ZoomAttacher(private val view: ZoomView) : View.OnTouchListener {

    fun interface OnViewTapListener {
        fun onViewTap(view: View, x: Float, y: Float)
    }

    interface OnScaleChangeListener {
        fun onScaleChange(scaleFactor: Float, focusX: Float, focusY: Float)
    }

    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    private val zoomCopy = Matrix()
    private val values = FloatArray(9)

    var minimumScale = 1f
    var mediumScale = 2f
    var maximumScale = 4f
    var isZoomable = true

    var onViewTapListener: OnViewTapListener? = null
    var onScaleChangeListener: OnScaleChangeListener? = null
    /** Told when a gesture starts and of each move, so the list around the view can page or not. */
    internal var onViewDragListener: PageSwipeHandler? = null

    private val scaleDetector = ScaleGestureDetector(view.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scaleBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            onViewDragListener?.updateEdgeState()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            onViewDragListener?.onGestureMove(-distanceX, -distanceY)
            if (scaleDetector.isInProgress) return false
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            view.onTap(e.x, e.y)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Zooms in to the medium scale, or back to the minimum from any larger scale
            val target = if (scale < mediumScale) mediumScale else minimumScale
            scaleBy(target / scale, e.x, e.y)
            return true
        }
    })

    val scale: Float
        get() = zoomMatrix.run { getValues(values); values[Matrix.MSCALE_X] }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (!isZoomable || view.drawable == null) return false
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    fun scaleBy(factor: Float, focusX: Float, focusY: Float) {
        val target = min(max(scale * factor, minimumScale), maximumScale)
        val applied = target / scale
        zoomMatrix.postScale(applied, applied, focusX, focusY)
        applyMatrix()
        onScaleChangeListener?.onScaleChange(applied, focusX, focusY)
    }

    fun setScale(scale: Float) {
        scaleBy(scale / this.scale, view.width / 2f, view.height / 2f)
    }

    /** Fits the image in the view again, with no zoom. */
    fun update() {
        val drawable = view.drawable ?: return
        val width = view.width - view.paddingLeft - view.paddingRight
        val height = view.height - view.paddingTop - view.paddingBottom
        if (width <= 0 || height <= 0 || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return
        baseMatrix.setRectToRect(
            RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        zoomMatrix.reset()
        applyMatrix()
    }

    /** The zoom and pan of the fitted image, in view pixels (identity at no zoom); read on each draw. */
    fun displayMatrix(): Matrix = zoomCopy.apply { set(zoomMatrix) }

    private fun drawMatrix(): Matrix = drawMatrix.apply {
        set(baseMatrix)
        postConcat(zoomMatrix)
    }

    /** The image as drawn now, in view pixels; null without an image. */
    fun getDisplayRect(): RectF? = rectOf(drawMatrix())

    /** The image fitted in the view, before any zoom. */
    fun getBaseRect(): RectF? = rectOf(baseMatrix)

    private fun rectOf(matrix: Matrix): RectF? {
        val drawable = view.drawable ?: return null
        return RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat()).also { matrix.mapRect(it) }
    }

    fun offsetLeft(): Float = getBaseRect()?.left ?: 0f
    fun offsetTop(): Float = getBaseRect()?.top ?: 0f
    /** How much wider and taller the fitted image is than the view (negative with margins). */
    fun offsetRight(): Float = getBaseRect()?.let { it.width() - view.width } ?: 0f
    fun offsetBottom(): Float = getBaseRect()?.let { it.height() - view.height } ?: 0f

    /** Keeps the zoomed image over the area the fitted image covered, then redraws. */
    private fun applyMatrix() {
        val rect = getDisplayRect()
        val base = getBaseRect()
        if (rect != null && base != null) {
            val dx = when {
                rect.width() <= base.width() -> base.centerX() - rect.centerX()
                rect.left > base.left -> base.left - rect.left
                rect.right < base.right -> base.right - rect.right
                else -> 0f
            }
            val dy = when {
                rect.height() <= base.height() -> base.centerY() - rect.centerY()
                rect.top > base.top -> base.top - rect.top
                rect.bottom < base.bottom -> base.bottom - rect.bottom
                else -> 0f
            }
            zoomMatrix.postTranslate(dx, dy)
        }
        view.imageMatrix = drawMatrix()
        view.invalidate()
    }
}
