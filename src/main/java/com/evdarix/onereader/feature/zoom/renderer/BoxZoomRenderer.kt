/*
 * Draws a translucent fill, an outline and an icon for each page box over a ZoomView, and
 * hit-tests touch points against the same rectangles. computeBoxRect turns box bounds, given as
 * fractions of the page, into screen pixels. It first clips them to the view's clip rect, then
 * scales by image size and view scale, and offsets by the display rect, moving second-page boxes
 * right by one page width. draw, createIconPair, getBoxRect and both find methods all go through
 * it. ObjectAnimators drive the alpha field from 0 to 100 through the kept setAlpha setter, and it
 * sets box opacity unless boxes are always visible. fadeIn and pulseBoxes also swap the list of
 * drawn boxes through the rules filter.
 */
package com.evdarix.onereader.feature.zoom.renderer

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.animation.LinearInterpolator
import androidx.annotation.Keep
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import com.evdarix.onereader.R
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.BoxType
import com.evdarix.onereader.data.product.Page
import com.evdarix.onereader.feature.zoom.view.ZoomView
import evdarix.onereader.createFilter
import evdarix.onereader.BoxItem
import evdarix.onereader.BoxRendererRules
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class BoxZoomRenderer(
        private val boxModels: List<BoxItem> = emptyList(),
        private val secondPage: Page?,
        private val areBoxesVisible: Boolean = false,
        private val zoomPadding: Float,
        private val boxRendererRules: BoxRendererRules = createFilter()
) : ZoomView.ZoomRenderer {

    /**
     * Boxes that draw paints. It starts as every box and is replaced by fadeIn or pulseBoxes;
     * fadeOut keeps whatever list is current.
     */
    private var currentBoxes: List<BoxItem> = boxModels
    /**
     * Animation progress from ALPHA_MIN to ALPHA_MAX, written only through setAlpha.
     */
    private var alpha: Int = 0

    private val paint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private var type = 4

    override fun getType(): Int = type

    override fun draw(zoomView: ZoomView, canvas: Canvas, isFinishing: Boolean) {
        currentBoxes.forEach { item ->
            val opacity = if (areBoxesVisible) 1F else alpha.toFloat() / ALPHA_MAX

            // Drawing stops at the first box that cannot be placed
            val rectF = computeBoxRect(zoomView, item) ?: return

            paint.apply {
                style = Paint.Style.FILL
                color = item.color
                // The fill is capped at 64 of 255 while the outline reaches 255. For example,
                // alpha 50 gives opacity 0.5, so the fill alpha is 32 and the stroke alpha is 127.
                this.alpha = (opacity * 64).toInt()
            }

            canvas.drawRect(rectF, paint)

            paint.apply {
                style = Paint.Style.STROKE
                color = item.color
                this.alpha = (opacity * 255).toInt()
                strokeWidth = 5F
            }

            canvas.drawRect(rectF, paint)

            // The icon rectangle is in the same screen space as the box rectangle and reuses the
            // outline's alpha.
            createIconPair(zoomView, item)?.let { (bitmap, rectF) ->
                paint.alpha = (opacity * 255).toInt()
                canvas.drawBitmap(bitmap, null, rectF, paint)
            }
        }
    }

    /**
     * Duration scales with the distance left to full opacity. From alpha 25 the factor is 75/100,
     * giving 375 ms. The animator is already running when it is returned.
     */
    fun fadeIn(onUpdate: (ValueAnimator) -> Unit): Animator {
        currentBoxes = boxModels.filter { boxRendererRules.allowsNonColumnBox(it.box) }

        val durationFactor = abs(ALPHA_MAX - alpha).toFloat() / ALPHA_MAX
        return createAlphaAnimator(intArrayOf(alpha, ALPHA_MAX), (500L * durationFactor).toLong(), false, onUpdate)
    }

    /**
     * From alpha 80 the fade takes 400 ms; at alpha 0 the duration is 0.
     */
    fun fadeOut(onUpdate: (ValueAnimator) -> Unit): Animator {
        val durationFactor = abs(ALPHA_MIN - alpha).toFloat() / ALPHA_MAX
        return createAlphaAnimator(intArrayOf(alpha, ALPHA_MIN), (500L * durationFactor).toLong(), false, onUpdate)
    }

    /**
     * Always starts at 0 and ignores the current alpha. It rises to 100 in 500 ms and, with one
     * reversed repeat, falls back to 0.
     */
    fun pulseBoxes(onUpdate: (ValueAnimator) -> Unit): Animator {
        currentBoxes = boxModels.filter { boxRendererRules.allowsBox(it.box) }

        return createAlphaAnimator(intArrayOf(ALPHA_MIN, ALPHA_MAX), 500L, true, onUpdate)
    }

    /**
     * Searches every box, not just the drawn ones. Narrowest boxes come first, so a small box
     * nested in a larger one wins. Boxes with no computable rect never match.
     */
    fun findBoxAt(zoomView: ZoomView, eventX: Float, eventY: Float): Box? =
            boxModels
                    .sortedWith(BoxWidthComparator())
                    .map { it.box to computeBoxRect(zoomView, it) }
                    .firstOrNull { it.second?.contains(eventX, eventY) ?: false }?.first

    /**
     * Same narrowest-first order. A missing rect becomes an empty RectF, which contains no point.
     * The matched rect is a new object from computeBoxRect, so widening it by zoomPadding on both
     * sides changes no stored state.
     */
    fun findBoxPairAt(zoomView: ZoomView, eventX: Float, eventY: Float): Pair<RectF, BoxItem>? =
            boxModels
                    .sortedWith(BoxWidthSortComparator())
                    .map {
                        (computeBoxRect(zoomView, it) ?: RectF()) to it
                    }
                    .firstOrNull { (rect) ->
                        rect.contains(eventX, eventY)
                    }
                    ?.apply {
                        first.left -= zoomPadding
                        first.right += zoomPadding
                    }


    /**
     * ObjectAnimator finds this setter by the property name "alpha" through reflection, so it must
     * keep its name.
     */
    @Keep
    fun setAlpha(alpha: Int) {
        this.alpha = alpha; }

    private fun dpToPx(context: Context, dp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /**
     * Returns null when there is no context, no iconBox, no display rect or no usable bitmap. A
     * custom icon uses its own size as fractions of the page, while a default icon uses a fixed dp
     * size.
     */
    fun createIconPair(zoomView: ZoomView, item: BoxItem): Pair<Bitmap, RectF>? {
        val context = zoomView.context ?: return null

        val icon = item.iconBox ?: return null

        val viewScale = zoomView.scale
        // On a double page each page takes half of the image width
        val imageWidth = if (secondPage == null) zoomView.imageWidth else zoomView.imageWidth / 2
        val imageHeight = zoomView.imageHeight

        val iconWidth = icon.width * imageWidth * viewScale
        val iconHeight = icon.height * imageHeight * viewScale

        val rectDraw = zoomView.displayRect ?: return null

        val boxLeft = if (secondPage != null && item.pageNumber == secondPage.number)
            rectDraw.left + (imageWidth * viewScale)
        else
            rectDraw.left

        val boxTop = rectDraw.top

        // The icon is centred on the box and then moved by icon.x and icon.y. For example, bounds
        // left 0.2, width 0.4 and icon width 0.1 with x 0 give (0.2 + 0.2 - 0.05) = 0.35 of the
        // page width.
        val centerX = (item.bounds.left + item.bounds.width() / 2F - icon.width / 2F) * imageWidth * viewScale + icon.x * imageWidth * viewScale
        val centerY = (item.bounds.top + item.bounds.height() / 2F - icon.height / 2F) * imageHeight * viewScale + icon.y * imageHeight * viewScale

        val left = centerX
        val top = centerY
        val right = left + iconWidth
        val bottom = top + iconHeight

        val rectIcon = RectF(left, top, right, bottom).also {
            it.offset(boxLeft, boxTop)
        }

        // If the file cannot be decoded, the code falls through to the default icon for the box
        // type.
        icon.iconUri?.let {
            val bitmap = BitmapFactory.decodeFile(it.path)

            if (bitmap != null)
                return bitmap to rectIcon
        }

        // Box types missing from this mapping get no icon.
        val drawable = when (item.box.type) {
            BoxType.VIDEO -> R.drawable.ic_enrichmensts_video
            BoxType.AUDIO -> R.drawable.ic_enrichmensts_audio
            BoxType.SLIDESHOW -> R.drawable.ic_enrichmensts_slideshow
            BoxType.HTML -> R.drawable.ic_enrichmensts_html5
            BoxType.LINK -> R.drawable.ic_enrichmensts_link
            else -> null
        } ?: return null

        // Default icons sit in the bottom right corner of the box
        ResourcesCompat.getDrawable(context.resources, drawable, context.theme)?.toBitmap()?.let { bitmap ->
            val box = computeBoxRect(zoomView, item)!!
            // A 40 dp square scaled with the view, anchored to the bottom-right of the clipped box
            // rect.
            val size = dpToPx(context, 40F) * viewScale
            val margin = dpToPx(context, 4F) * viewScale
            val rectF = RectF(
                    box.right - size,
                    box.bottom - size,
                    box.right,
                    box.bottom
            )
            // Moves the square left and up by 4 dp so it sits inside the box edge.
            rectF.offset(-margin, -margin)

            return bitmap to rectF
        }

        return null
    }

    private fun computeBoxRect(zoomView: ZoomView, boxModel: BoxItem): RectF? {
        val imageWidth = if (secondPage == null) zoomView.imageWidth else zoomView.imageWidth / 2
        val viewScale = zoomView.scale
        val imageHeight = zoomView.imageHeight
        val intersectionRect = zoomView.getClipRect() ?: return null
        val rectDraw = zoomView.displayRect ?: return null

        val boxLeft = if (secondPage != null && boxModel.pageNumber == secondPage.number)
            rectDraw.left + (imageWidth * viewScale)
        else
            rectDraw.left

        val boxTop = rectDraw.top

        // Bounds are clamped to the clip rect before scaling. For example, left 0.1 with clip left
        // 0.3 becomes 0.3, and with imageWidth 1000 and scale 2 that is 600 px before adding the
        // display offset.
        val left = max(boxModel.bounds.left, intersectionRect.left) * imageWidth * viewScale
        val top = max(boxModel.bounds.top, intersectionRect.top) * imageHeight * viewScale
        val right = min(boxModel.bounds.right, intersectionRect.right) * imageWidth * viewScale
        val bottom = min(boxModel.bounds.bottom, intersectionRect.bottom) * imageHeight * viewScale

        return RectF(left, top, right, bottom).also {
            it.offset(boxLeft, boxTop)
        }
    }

    fun getBoxRect(zoomView: ZoomView, boxModel: BoxItem): RectF? = computeBoxRect(zoomView, boxModel)

    /**
     * The target property "alpha" resolves to setAlpha. The animator is started here, so callers
     * only get a handle to cancel it or listen to it.
     */
    private fun createAlphaAnimator(alphaValues: IntArray, duration: Long, shouldReverse: Boolean, onAnimationUpdate: (ValueAnimator) -> Unit): Animator =
            ObjectAnimator.ofInt(this, "alpha", *alphaValues).setDuration(duration).apply {
                if (shouldReverse) {
                    repeatCount = 1
                    repeatMode = ObjectAnimator.REVERSE
                }
                interpolator = LinearInterpolator()
                addUpdateListener { onAnimationUpdate(it) }
                start()
            }

    /**
     * Orders boxes by ascending width of their bounds.
     */
    private class BoxWidthComparator : Comparator<BoxItem> {
        override fun compare(a: BoxItem, b: BoxItem): Int = compareValues(a.bounds.width(), b.bounds.width())
    }

    /**
     * Same ascending-width ordering as BoxWidthComparator.
     */
    private class BoxWidthSortComparator : Comparator<BoxItem> {
        override fun compare(a: BoxItem, b: BoxItem): Int = compareValues(a.bounds.width(), b.bounds.width())
    }

    companion object {
        const val ALPHA_MIN: Int = 0
        /**
         * An alpha of 100 maps to opacity 1, the full fill and stroke alpha.
         */
        const val ALPHA_MAX: Int = 100
    }
}
