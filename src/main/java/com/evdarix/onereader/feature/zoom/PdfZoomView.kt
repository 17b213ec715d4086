/*
 * Shows one or two PDF pages in a zoomable view. setPages stores the pages and, once the view has
 * a size, applyLayout sets the scale limits, shows a sized placeholder and requests low-resolution
 * bitmaps from the assets repository. With no second page, the first bitmap becomes the drawable
 * directly; with two, each bitmap is held until both arrive and finishLoading combines them before
 * the tiled and background renderers are added. A generation counter and the destroyed flag make
 * callbacks from an older load or a destroyed view do nothing, and one retry budget covers reload
 * attempts for both pages.
 */
package com.evdarix.onereader.feature.zoom

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.evdarix.onereader.R
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Page
import com.evdarix.onereader.feature.zoom.renderer.BoxZoomRenderer
import com.evdarix.onereader.feature.zoom.view.ZoomView
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.AppLogger

import kotlin.math.roundToInt

import evdarix.onereader.BackgroundRenderer
import evdarix.onereader.AssetsRepository
import evdarix.onereader.BoxItem
import evdarix.onereader.Destroyable
import evdarix.onereader.DoublePageDrawable
import evdarix.onereader.PdfTiledZoomRenderer
import evdarix.onereader.PhoneChecker
import evdarix.onereader.PlaceholderDrawable
import evdarix.onereader.UiCancellableTask
import evdarix.onereader.ZoomTileManager

/**
 * Single/double Pdf zoomable view to show one/two pages
 */
class PdfZoomView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet?,
    defStyle: Int = 0
) : ZoomView(context, attrs, defStyle), Destroyable {

    /**
     * Lets code create the view without attributes; defStyle falls back to 0.
     */
    constructor(context: Context) : this(context, null)

    /**
     * The first-page load and its retry dereference this with !!, so it must be set before a first
     * page is laid out.
     */
    var assetsRepository: AssetsRepository? = null
    /**
     * In the double-page case its width and height are overwritten with the decoded bitmap's size.
     */
    var firstPage: Page? = null
        private set
    var secondPage: Page? = null
        private set

    /**
     * Size captured by the last applyLayout; reset puts both back to -1.
     */
    private var viewWidth = -1
    private var viewHeight = -1
    private val maxRetries = 3
    /**
     * One budget shared by both page listeners and restored only by reset: starting from 3, the
     * post-decrement check allows three delayed retries and the fourth failure goes to the
     * listener.
     */
    private var retriesLeft = maxRetries
    var longPressEnabled = false
    /**
     * Passed as the enabled flag to each tiled renderer that setupRenderers creates.
     */
    private var currentZoomView = true
    /**
     * Set by destroy, cleared again by applyLayout and reset; every load callback and retry checks
     * it first.
     */
    private var destroyed = false
    private var listener: BaseListener<Unit>? = null

    private var animator: Animator? = null

    /**
     * Kept so retries can reuse the same task, which routes results back to the same listener; a
     * retry does nothing when its task is null.
     */
    private var firstRequest: UiCancellableTask? = null
    private var secondRequest: UiCancellableTask? = null
    /**
     * Bumped by applyLayout and reset; each listener captures the value at creation and ignores
     * results once it no longer matches.
     */
    private var loadGeneration = 0

    /**
     * Held until both halves of a double page have arrived.
     */
    private var firstLdBitmap: Bitmap? = null
    private var secondLdBitmap: Bitmap? = null
    /**
     * A recycled bitmap reads as null here, so it counts as not yet loaded.
     */
    private val validFirstLdBitmap: Bitmap? get() = firstLdBitmap?.takeIf { !it.isRecycled }
    private val validSecondLdBitmap: Bitmap? get() = secondLdBitmap?.takeIf { !it.isRecycled }

    /**
     * Only stores the flag, which affects renderers created later; updateVisibility also toggles
     * existing tiled renderers.
     */
    fun setCurrentZoomView(currentZoomView: Boolean) {
        this.currentZoomView = currentZoomView
    }

    fun hasSecondPage(): Boolean {
        return secondPage != null
    }

    fun setPages(
        assetsRepository: AssetsRepository?,
        longPressEnabled: Boolean,
        leftPage: Page?,
        rightPage: Page?,
        listener: BaseListener<Unit>
    ) {
        this.longPressEnabled = longPressEnabled
        this.assetsRepository = assetsRepository
        this.firstPage = leftPage
        this.secondPage = rightPage
        this.listener = listener

        // Loads now if the view already has a size or a finished layout; otherwise waits for the
        // next layout change.
        if (width > 0 && height > 0) {
            applyLayout()
        } else if (isLaidOut && !isLayoutRequested) {
            applyLayout()
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing the listener first makes it fire once, so later layout passes do
                    // not reload the pages.
                    v.removeOnLayoutChangeListener(this)
                    applyLayout()
                }
            })
        }
    }

    fun setBoxes(boxes: List<BoxItem>) {
        // Replaces any existing box renderer, so repeated calls never stack overlays; the debug
        // flag is false when there is no repository.
        renderers.filterIsInstance<BoxZoomRenderer>().forEach { renderer -> removeRenderer(renderer) }
        addRenderer(
            BoxZoomRenderer(
                boxes,
                secondPage,
                (assetsRepository?.isDebugBoxesEnabled()) == true,
                context.resources.getDimension(
                    R.dimen.or_double_zoom_padding
                )
            )
        )
        postInvalidate()
    }

    fun updateVisibility(visible: Boolean) {
        this.currentZoomView = visible
        // Iterates a copy of the renderer list; only tiled renderers are toggled, while the stored
        // flag also applies to renderers created later.
        renderers.toMutableList().forEach { renderer ->
            if (renderer is PdfTiledZoomRenderer) {
                renderer.setEnabled(visible)
            }
        }
    }

    /**
     * Replaces the tiled zoom renderer and the background renderer with new ones.
     */
    private fun setupRenderers() {
        // Removing both types before adding keeps exactly one of each, since this runs after every
        // successful load and after a first failure.
        renderers.filterIsInstance<PdfTiledZoomRenderer>().forEach { renderer -> removeRenderer(renderer) }
        renderers.filterIsInstance<BackgroundRenderer>().forEach { renderer -> removeRenderer(renderer) }
        // Tile errors from this renderer are forwarded to the listener given to setPages.
        addRenderer(
            PdfTiledZoomRenderer(
                1,
                if (PhoneChecker.isPhone(context)) 5 else 4,
                currentZoomView,
                assetsRepository
            ) { error: ReaderError -> listener?.onFailure(error) }
        )
        addRenderer(
            BackgroundRenderer(
                ContextCompat.getColor(
                    context,
                    R.color.or_background_color
                )
            )
        )
    }

    private fun applyLayout() {
        // Clearing the flag and taking a new generation makes callbacks from any earlier load be
        // dropped.
        destroyed = false
        val generation = ++loadGeneration
        // Bitmaps from an earlier pair are discarded so they are never combined with this pair's
        // pages.
        firstLdBitmap = null
        secondLdBitmap = null
        viewWidth = width
        viewHeight = height

        minimumScale = 1.0f
        scaleType = ImageView.ScaleType.FIT_CENTER

        // Maximum scale is the tile count and medium is half of one less, e.g. a count of 8 gives
        // maximum 8 and medium 3.5.
        if (PhoneChecker.isPhone(context)) {
            maximumScale =
                ZoomTileManager.getTileCount(4).toFloat()
            mediumScale =
                (ZoomTileManager.getTileCount(4) - 1.0f) * .5f
        } else {
            maximumScale =
                ZoomTileManager.getTileCount(3).toFloat()
            mediumScale =
                (ZoomTileManager.getTileCount(3) - 1.0f) * .5f
        }

        val firstPage = firstPage
        val secondPage = secondPage

        // With no pages the scale limits and generation are still updated, but nothing is loaded.
        if (firstPage == null && secondPage == null) {
            return
        }

        val color = ContextCompat.getColor(context, R.color.or_page_view_holder_color)

        // The shorter page is scaled to the taller one's height so the widths can be summed:
        // 600x800 beside 600x1000 gives factor 1.25, the first page becomes 750x1000 and the
        // placeholder is 1350x1000.
        if (firstPage != null && secondPage != null) {
            var firstW = firstPage.width
            var firstH = firstPage.height
            var secondW = secondPage.width
            val secondH = secondPage.height

            if (firstH < secondH) {
                val factor = secondH / firstH
                firstW *= factor
                firstH *= factor
            } else if (firstH > secondH) {
                val factor = firstH / secondH
                secondW *= factor
            }

            val width = (firstW + secondW).roundToInt()
            val height = firstH.roundToInt()
            setImageDrawable(PlaceholderDrawable(color, width, height))
        } else if (firstPage == null) {
            val width = secondPage!!.width.roundToInt()
            val height = secondPage.height.roundToInt()
            setImageDrawable(PlaceholderDrawable(color, width, height))
        } else if (firstPage.number != 1) {
            val width = firstPage.width.roundToInt()
            val height = firstPage.height.roundToInt()
            setImageDrawable(PlaceholderDrawable(color, width, height))
        }

        if (firstPage != null) {
            val pageLoadingListener: BaseListener<Bitmap> = object : BaseListener<Bitmap> {
                override fun onSuccessListener(result: Bitmap) {
                    // Results that arrive after destroy(), reset() or a newer applyLayout are
                    // dropped, so a reset or rebound view never takes a previous pair's bitmap.
                    if (this@PdfZoomView.destroyed || generation != loadGeneration) {
                        return
                    }
                    // Single page: the bitmap is shown at once, then the renderers are installed.
                    if (this@PdfZoomView.secondPage == null) {
                        setImageDrawable(BitmapDrawable(resources, result))
                        listener?.onSuccessListener(Unit)
                        setupRenderers()
                        postInvalidate()
                    } else {
                        // Stores the bitmap and adopts its size; whichever page arrives second
                        // calls finishLoading.
                        firstLdBitmap = result
                        this@PdfZoomView.firstPage?.width = result.width.toFloat()
                        this@PdfZoomView.firstPage?.height = result.height.toFloat()
                        if (validSecondLdBitmap != null) {
                            finishLoading()
                        }
                    }
                }

                override fun onFailure(error: ReaderError) {
                    if (this@PdfZoomView.destroyed || generation != loadGeneration) {
                        return
                    }
                    // Only on the first failure, while the budget is still full, are the renderers
                    // installed despite the missing image.
                    if (retriesLeft == maxRetries) {
                        setupRenderers()
                        postInvalidate()
                    }
                    if (retriesLeft-- > 0) {
                        AppLogger.i(TAG, "Try again...")
                        // Resets the renderer pool before retrying; the second-page path does not.
                        PdfTiledZoomRenderer.resetPool(context)
                        val handler = Handler(Looper.getMainLooper())
                        // Retries after one second on the main thread.
                        handler.postDelayed({ retryFirstPage(this@PdfZoomView) }, 1000L)
                    } else {
                        listener?.onFailure(error)
                    }
                }

                private fun retryFirstPage(pdfZoomView: PdfZoomView) {
                    // Abandons the retry if the view was destroyed or has no task; any exception
                    // from the reload is swallowed.
                    if (pdfZoomView.destroyed || pdfZoomView.firstRequest == null) {
                        return
                    }
                    try {
                        if (pdfZoomView.firstRequest != null) {
                            pdfZoomView.assetsRepository!!.loadLdImage(
                                pdfZoomView.context,
                                pdfZoomView.firstPage!!.number,
                                null,
                                pdfZoomView.firstRequest!!
                            )
                        }
                    } catch (e: Exception) {
                        // Retry failures are ignored
                    }
                }
            }
            // Wraps the listener in a task and starts the load; this needs a non-null repository.
            firstRequest = UiCancellableTask(pageLoadingListener)
            assetsRepository!!.loadLdImage(context, firstPage.number, null, firstRequest!!)
        }
        // Double page
        if (secondPage != null) {
            val secondPageListener: BaseListener<Bitmap> = object : BaseListener<Bitmap> {
                override fun onSuccessListener(result: Bitmap) {
                    if (this@PdfZoomView.destroyed || generation != loadGeneration) {
                        return
                    }
                    secondLdBitmap = result
                    this@PdfZoomView.secondPage?.width = result.width.toFloat()
                    this@PdfZoomView.secondPage?.height = result.height.toFloat()
                    // Combines only once the first page's bitmap is present and not recycled.
                    if (validFirstLdBitmap != null) {
                        finishLoading()
                    }
                }

                override fun onFailure(error: ReaderError) {
                    if (this@PdfZoomView.destroyed || generation != loadGeneration) {
                        return
                    }
                    // Uses the same budget as the first page, so failures on both pages together
                    // are limited to three retries.
                    if (retriesLeft-- > 0) {
                        AppLogger.i(TAG, "Try again...")
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({ retrySecondPage(this@PdfZoomView) }, 1000L)
                    } else {
                        listener?.onFailure(error)
                    }
                }

                private fun retrySecondPage(pdfZoomView: PdfZoomView) {
                    if (pdfZoomView.destroyed || pdfZoomView.secondRequest == null) {
                        return
                    }
                    try {
                        if (pdfZoomView.secondRequest != null) {
                            pdfZoomView.assetsRepository?.loadLdImage(
                                pdfZoomView.context,
                                pdfZoomView.secondPage!!.number,
                                null,
                                pdfZoomView.secondRequest!!
                            )
                        }
                    } catch (e: Exception) {
                        // Retry failures are ignored
                    }
                }
            }
            secondRequest = UiCancellableTask(secondPageListener)
            // With no repository the safe call skips the request and this listener never fires.
            assetsRepository?.loadLdImage(context, secondPage.number, null, secondRequest!!)
        }
    }

    /**
     * Combines the pair only if both bitmaps are still valid, but always notifies the listener and
     * installs the renderers.
     */
    private fun finishLoading() {
        val firstLdBitmap = validFirstLdBitmap
        val secondLdBitmap = validSecondLdBitmap
        if (firstLdBitmap != null && secondLdBitmap != null) {
            setImageDrawable(DoublePageDrawable(firstLdBitmap, secondLdBitmap))
        }
        listener?.onSuccessListener(Unit)
        setupRenderers()
        postInvalidate()
    }

    /**
     * Idempotent: a second call only logs. Every renderer is removed, and those that are
     * Destroyable are destroyed first.
     */
    override fun destroy() {
        secondPage?.let { secondPage ->
            AppLogger.d(TAG, "destroy #${firstPage?.number}/#${secondPage.number}; $destroyed")
        } ?: AppLogger.d(TAG, "destroy #${firstPage?.number}; $destroyed")
        if (destroyed) {
            return
        }
        destroyed = true
        // Destroys and removes every renderer of this view
        val toMutableList = renderers.toMutableList()
        toMutableList.forEach { renderer ->
            if (renderer is Destroyable) {
                (renderer as Destroyable).destroy()
            }
            removeRenderer(renderer)
        }
    }

    /**
     * After destroy it clears the flag, bumps the generation so pending callbacks are ignored,
     * restores the retry budget and requests a new layout.
     */
    fun reset() {
        destroy()
        destroyed = false
        loadGeneration++
        viewWidth = -1
        viewHeight = -1
        retriesLeft = maxRetries
        requestLayout()
    }

    /**
     * Cancels any running animation before fading the boxes in; does nothing without a box
     * renderer.
     */
    fun startZoomIn() {
        runAnimation { renderer, onUpdate ->
            animator?.cancel()
            animator = renderer.fadeIn(onUpdate)
        }
    }

    fun startZoomOut() {
        runAnimation { renderer, onUpdate ->
            animator?.cancel()
            animator = renderer.fadeOut(onUpdate)
        }
    }

    /**
     * Starts a pulse only when no animation is running, so it never interrupts a fade.
     */
    fun startAnimationWithDefault() {
        runAnimation { renderer, onUpdate ->
            if (animator?.isRunning == true) return@runAnimation

            animator = renderer.pulseBoxes(onUpdate)
        }
    }

    /**
     * Finds the first box renderer and passes it a frame callback that redraws the view on each
     * update.
     */
    fun runAnimation(animation: (BoxZoomRenderer, onUpdate: (ValueAnimator) -> Unit) -> Unit) {
        val boxes = renderers.filterIsInstance<BoxZoomRenderer>().firstOrNull() ?: return

        animation(boxes) {
            postInvalidate()
        }
    }

    companion object {
        private val TAG: String = PdfZoomView::class.java.simpleName
    }
}
