package com.evdarix.onereader.feature.zoom.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.feature.zoom.renderer.BoxZoomRenderer
import evdarix.onereader.PageSwipeHandler

/**
 * An image view that zooms and pans its image (see [ZoomAttacher]) and draws its renderers (page
 * tiles, enrichment boxes) over it. A tap on a box goes to the enrichment listener, any other tap
 * to the tap listener.
 */
open class ZoomView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : AppCompatImageView(context!!, attrs, defStyle) {

    /** Draws over the image, in view pixels, after every change of zoom or position. */
    interface ZoomRenderer {
        fun getType(): Int = 0
        /** Called by the renderer itself once the view has its size, e.g. on its first draw. */
        fun setZoomView(zoomView: ZoomView) {}
        fun draw(zoomView: ZoomView, canvas: Canvas, isFinishing: Boolean)
    }

    val attacher: ZoomAttacher? = ZoomAttacher(this)

    private val zoomRenderers = mutableListOf<ZoomRenderer>()
    val renderers: List<ZoomRenderer> get() = zoomRenderers

    private var onEnrichmentClicked: ((Box) -> Unit)? = null
    private var isFinishing = false

    init {
        scaleType = ScaleType.MATRIX
        setOnTouchListener(attacher)
    }

    var scale: Float
        get() = attacher?.scale ?: 1f
        set(value) {
            attacher?.setScale(value)
        }

    var minimumScale: Float
        get() = attacher!!.minimumScale
        set(value) { attacher!!.minimumScale = value }
    var mediumScale: Float
        get() = attacher!!.mediumScale
        set(value) { attacher!!.mediumScale = value }
    var maximumScale: Float
        get() = attacher!!.maximumScale
        set(value) { attacher!!.maximumScale = value }

    /** The width and height of the image fitted in the view, before any zoom. */
    val imageWidth: Float get() = attacher?.getBaseRect()?.width() ?: 0f
    val imageHeight: Float get() = attacher?.getBaseRect()?.height() ?: 0f

    val displayRect: RectF? get() = attacher?.getDisplayRect()

    /** The part of the image inside the view, as fractions of the image (0..1). */
    fun getClipRect(): RectF? {
        val rect = displayRect ?: return null
        if (rect.width() <= 0f || rect.height() <= 0f) return null
        return RectF(
            ((0f - rect.left) / rect.width()).coerceIn(0f, 1f),
            ((0f - rect.top) / rect.height()).coerceIn(0f, 1f),
            ((width - rect.left) / rect.width()).coerceIn(0f, 1f),
            ((height - rect.top) / rect.height()).coerceIn(0f, 1f),
        )
    }

    fun addRenderer(renderer: ZoomRenderer) {
        zoomRenderers.add(renderer)
        invalidate()
    }

    fun removeRenderer(renderer: ZoomRenderer) {
        zoomRenderers.remove(renderer)
        invalidate()
    }

    fun setZoomable(zoomable: Boolean) {
        attacher?.isZoomable = zoomable
    }

    fun setOnViewTapListener(listener: ZoomAttacher.OnViewTapListener?) {
        attacher?.onViewTapListener = listener
    }

    fun setOnScaleChangeListener(listener: ZoomAttacher.OnScaleChangeListener?) {
        attacher?.onScaleChangeListener = listener
    }

    internal fun setOnViewDragListener(listener: PageSwipeHandler?) {
        attacher?.onViewDragListener = listener
    }

    fun setOnEnrichmentClicked(listener: ((Box) -> Unit)?) {
        onEnrichmentClicked = listener
    }

    /** While finishing (the page leaves), renderers draw their last frame without animating. */
    fun setFinishing(finishing: Boolean) {
        isFinishing = finishing
        invalidate()
    }

    internal fun onTap(x: Float, y: Float) {
        val box = zoomRenderers.filterIsInstance<BoxZoomRenderer>().firstNotNullOfOrNull { it.findBoxAt(this, x, y) }
        val enrichmentListener = onEnrichmentClicked
        if (box != null && enrichmentListener != null) {
            enrichmentListener(box)
        } else {
            attacher?.onViewTapListener?.onViewTap(this, x, y)
        }
    }

    /** The attacher fits the image in the view itself; the view keeps drawing through its matrix. */
    override fun setScaleType(scaleType: ScaleType?) {
        super.setScaleType(ScaleType.MATRIX)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        attacher?.update()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        attacher?.update()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        zoomRenderers.toList().forEach { it.draw(this, canvas, isFinishing) }
    }
}
