/*
 * Renders PDF content into zoom tiles for a PdfZoomView that shows one page or a two-page spread.
 * loadTile marks a tile as loading and queues it on a process-wide TileTaskScheduler. The queued
 * task goes through scheduleTileLoad into renderTile, which finds the page under the tile, works
 * out scaled sizes and offsets, takes a bitmap from the shared ScaledBitmapPool and passes it to
 * PdfTileRenderer. TileRenderCallback stores the result as the tile's drawable and redraws on the
 * UI thread, and unloadTile cancels pending work and returns the bitmap to the pool. setZoomView
 * must come first, because renderTile does nothing without a PdfZoomView.
 */
package evdarix.onereader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Page
import com.evdarix.onereader.feature.zoom.PdfZoomView
import com.evdarix.onereader.feature.zoom.view.ZoomView
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.AppLogger
import com.evdarix.onereader.utils.runOnBGThread
import com.evdarix.onereader.utils.runOnUiThread
import evdarix.milibrisreader.roundToInt
import kotlin.math.min

open class PdfTiledZoomRenderer(
    width: Int,
    height: Int,
    enabled: Boolean,
    assetsRepository: AssetsRepository?,
    private val onErrorListener: (ReaderError) -> Unit,
) : ZoomTileManager(width, height, enabled) {
    private var tileLimit: Int = 3

    companion object {

        val TAG = PdfTiledZoomRenderer::class.java.simpleName

        @Synchronized
        private fun getPoolInstance(): TileTaskScheduler {
            return poolLazy.value
        }

        /**
         * Cancels every queued tile task and empties the bitmap pool. Both are shared by every
         * instance, so this affects all renderers at once.
         */
        fun resetPool(context: Context) {
            val pool = getPoolInstance()
            pool.cancelAll()
            val renderer = obtainRenderer(context)
            renderer.clear()
        }

        fun obtainRenderer(context: Context): ScaledBitmapPool {
            return ScaledBitmapPool.getInstance(context, ZoomTileManager.maxSize)
        }

        private val poolLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            TileTaskScheduler()
        }
    }

    /**
     * Carries PdfTileRenderer's result back to its tile. onFinished is the completion hook wrapped
     * by scheduleTileLoad, and both success and failure call it.
     */
    private class TileRenderCallback(
        private val tile: Tile,
        private val renderer: PdfTiledZoomRenderer,
        private val onFinished: () -> Unit,
    ) : BaseListener<Bitmap> {

        override fun onSuccessListener(result: Bitmap) {
            // The force-unwrap relies on renderTile, which returns early while pdfZoomView is
            // null, so the view is set before any render starts.
            val drawable = BitmapDrawable(renderer.pdfZoomView!!.resources, result)
            tile.drawable = drawable
            tile.isLoading = false
            runOnUiThread { renderer.invalidateView() }

            AppLogger.v(TAG, "Success while rendering PDF #${tile.index}; $tile")

            onFinished()
        }

        override fun onFailure(readerError: ReaderError) {
            tile.isLoading = false
            onFinished()

            AppLogger.v(TAG, "Error while rendering PDF #${tile.index}; $tile", readerError)

            // The renderer's error is wrapped in a PagePDFRenderError and handed to the error
            // listener on the UI thread.
            runOnUiThread {
                notifyRenderError(renderer, readerError)
            }
        }

        private fun notifyRenderError(renderer: PdfTiledZoomRenderer, e: ReaderError) {
            renderer.onErrorListener(ReaderError.IssueError.PagePDFRenderError("Cell PDF rendering failed", e))
        }
    }

    /**
     * This is built on first access, which happens in renderTile after the pdfZoomView check. It
     * stays null if no assets repository was given, and then no page gets rendered.
     */
    private val renderer: PdfTileRenderer? by lazy {
        createRenderer(this, assetsRepository)
    }

    /**
     * createTile puts the page number in index and the zoom level in level. Equality and hashing
     * add index to the base tile's, so tiles with the same shape on different pages are not equal.
     */
    class Tile(
        override var level: Int,
        override var left: Float,
        override var top: Float,
        override var right: Float,
        override var bottom: Float,
        override var isRendering: Boolean = false,
        override var isLoading: Boolean = false,
        override var drawable: Drawable? = null,
        val index: Int,
        val pageNumber: Int? = null,
    ) : ZoomTileManager.Tile() {

        override fun hashCode(): Int {
            return index + super.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Tile) return false
            if (index != other.index) return false
            return super.equals(other)
        }

        override fun toString(): String {
            return "p:${index}/${super.toString()}"
        }
    }

    private fun createRenderer(renderer: PdfTiledZoomRenderer, assetsRepository: AssetsRepository?): PdfTileRenderer? {
        return if (renderer.pdfZoomView != null && assetsRepository != null) {
            PdfTileRenderer(renderer.pdfZoomView!!.context, assetsRepository)
        } else null
    }

    fun getTileLimit(): Int {
        return tileLimit
    }

    // Frees pooled bitmaps and retries the rendering a second later.
    private fun recycleTileDelayed(
        tile: Tile,
        renderer: PdfTiledZoomRenderer,
        isCancelled: () -> Boolean,
        onFinished: () -> Unit,
    ) {
        // The scheduler's task for this tile is cancelled first. The retry is posted to the view's
        // handler and calls renderTile directly, without queueing through the scheduler again.
        val pool = getPoolInstance()
        pool.cancelTile(tile)
        val view = renderer.pdfZoomView!!
        val poolInstance = obtainRenderer(view.context)
        poolInstance.clear()
        System.gc()
        view.postDelayed({
            renderTileNow(renderer, tile, isCancelled, onFinished)
        }, 1000)
    }

    private fun clearCacheAndFinish(renderer: PdfTiledZoomRenderer, onFinished: () -> Unit) {
        renderer.pdfZoomView?.let {
            obtainRenderer(it.context).clear()
        }
        onFinished()
    }

    private fun renderTileNow(
        renderer: PdfTiledZoomRenderer,
        tile: Tile,
        isCancelled: () -> Boolean,
        onFinished: () -> Unit,
    ) {
        renderer.renderTile(tile, isCancelled, onFinished)
    }

    /**
     * A tile counts as cancelled only if the scheduler says so and it is no longer marked loading.
     * loadTile sets isLoading and unloadTile clears it, so an unloaded tile stops while a tile
     * that is still wanted keeps rendering.
     */
    private fun isTileCancelled(tile: Tile, isCancelled: () -> Boolean): Boolean {
        return !tile.isLoading && isCancelled()
    }

    private fun scheduleTileLoad(
        renderer: PdfTiledZoomRenderer,
        tile: Tile,
        isCancelled: () -> Boolean,
        onFinished: () -> Unit,
    ) {
        // The same check goes to renderTile so rendering can stop later. Every finished render
        // empties the bitmap pool before the scheduler's onFinished runs.
        val cancelled = { isTileCancelled(tile, isCancelled) }
        if (cancelled()) {
            clearCacheAndFinish(renderer, onFinished)
            return
        }
        renderer.renderTile(tile, cancelled) {
            clearCacheAndFinish(renderer, onFinished)
        }
    }

    private fun requestTile(tile: Tile) {
        val pool = getPoolInstance()

        pool.execute(tile) { isCancelled, onFinished ->
            scheduleTileLoad(this, tile, isCancelled, onFinished)
        }
    }

    private var pdfZoomView: PdfZoomView? = null

    /**
     * For a spread, the shorter page is scaled up to the taller page's height, both widths are
     * fitted into the view, and the result is the first page's fitted width. Example: pages of
     * 500x800 and 500x1600 give a factor of 2, so the first page becomes 1000x1600. In a 1500x2400
     * view, min(1500/1500, 2400/1600) is 1, so the value is 1000.
     */
    override val scaleFactor: Float get() {
        return if (pdfZoomView != null && pdfZoomView!!.hasSecondPage()) {
            var firstPageWidth = pdfZoomView!!.firstPage!!.width
            var firstPageHeight = pdfZoomView!!.firstPage!!.height

            var secondPageWidth = pdfZoomView!!.secondPage!!.width
            val secondPageHeight = pdfZoomView!!.secondPage!!.height

            if (firstPageHeight < secondPageHeight) {
                val scaleFactor = secondPageHeight / firstPageHeight
                firstPageHeight *= scaleFactor
                firstPageWidth *= scaleFactor
            } else if (firstPageHeight > secondPageHeight) {
                val scaleFactor = firstPageHeight / secondPageHeight
                secondPageWidth *= scaleFactor
            }
            firstPageWidth * min(
                a = viewWidth / (firstPageWidth + secondPageWidth),
                b = viewHeight / (firstPageHeight)
            )
        } else {
            super.scaleFactor
        }
    }

    override fun unloadTile(tile: ZoomTileManager.Tile) {
        unloadTile(tile as Tile)
    }

    override fun loadTile(tile: ZoomTileManager.Tile) {
        loadTile(tile as Tile)
    }

    /**
     * A failure while cancelling is logged and swallowed, so the bitmap is still returned to the
     * pool. The drawable is cast to BitmapDrawable, which is the type TileRenderCallback creates.
     */
    open fun unloadTile(tile: Tile) {
        AppLogger.v(TAG, "unloadTileDrawable #${tile.index}; ${tile.rect}")
        try {
            val pool = getPoolInstance()
            pool.cancelTile(tile)
        } catch (e: Throwable) {
            AppLogger.e(TAG, "Failed cancelling rendering for $tile", e)
        }
        val tileDrawable = tile.drawable
        if (tileDrawable != null) {
            val drawable = tileDrawable as BitmapDrawable
            val bitmap = drawable.bitmap
            tile.drawable = null
            val poolInstance = obtainRenderer(pdfZoomView!!.context)
            poolInstance.put(bitmap)
        }
        tile.isLoading = false
    }

    open fun loadTile(tile: Tile) {
        // The isLoading flag stops a tile that is already queued or rendering from being requested
        // twice.
        if (tile.isLoading) return
        tile.isLoading = true
        AppLogger.v(TAG, "loadTileDrawable #${tile.index}; ${tile.rect}")
        requestTile(tile)
    }

    override fun setZoomView(zoomView: ZoomView) {
        // The check runs before super, so a wrong view type is rejected before the base class
        // stores it.
        if (zoomView is PdfZoomView) {
            pdfZoomView = zoomView
        } else {
            throw IllegalStateException("PdfTiledZoomRenderer should only be used with PdfZoomView.")
        }
        super.setZoomView(zoomView)
    }

    override fun createTile(index: Int, rect: RectF): Tile {
        val page = findPageAt(rect)
        // pageNumber is set only for a spread. On the first page it is that page's number plus
        // one, and on the other page it is its number minus one, with a missing page counted as 0.
        val pageNumber = pdfZoomView?.takeIf { it.hasSecondPage() }?.let {
            if (page == it.firstPage) (page?.number ?: 0) + 1
            else (page?.number ?: 0) - 1
        }

        return Tile(
            level = index,
            left = rect.left, top = rect.top, right = rect.right, bottom = rect.bottom,
            index = page?.number ?: 0, pageNumber = pageNumber
        )
    }

    fun renderTile(tile: Tile, isCancelled: () -> Boolean, onFinish: () -> Unit) {
        if (pdfZoomView == null) return
        val page = findPageAt(tile.rect)

        // The zoom level's tile count is the multiplier. At a count of 2, a single page in a
        // 1000-wide view with no extra width gets renderLeft 2000. The first pair of values holds
        // the scaled content size, and the second pair holds the tile's position past
        // offsetX/offsetY. For a spread, each page's width leaves out the other page's fitted
        // width. The second page's x value also subtracts the first page's width, so it is
        // measured from that page.
        val scale = ZoomTileManager.getTileCount(tile.level).toFloat()
        val renderLeft: Int
        val renderTop: Int
        val renderWidth: Int
        val renderHeight: Int
        if (pdfZoomView!!.hasSecondPage()) {
            var firstPageWidth = pdfZoomView!!.firstPage!!.width
            var firstPageHeight = pdfZoomView!!.firstPage!!.height
            val secondPageHeight = pdfZoomView!!.secondPage!!.height
            var secondPageWidth = pdfZoomView!!.secondPage!!.width

            if (firstPageHeight < secondPageHeight) {
                val scaleFactor = secondPageHeight / firstPageHeight
                firstPageWidth *= scaleFactor
                firstPageHeight *= scaleFactor
            } else if (firstPageHeight > secondPageHeight) {
                val scaleFactor = firstPageHeight / secondPageHeight
                secondPageWidth *= scaleFactor
            }
            val scaleFactor = min(viewWidth / (firstPageWidth + secondPageWidth), viewHeight / (firstPageHeight))
            firstPageWidth *= scaleFactor
            secondPageWidth *= scaleFactor
            if (page == pdfZoomView!!.firstPage) {
                renderLeft = (((viewWidth - secondPageWidth) + extraWidth) * scale).roundToInt()
                renderTop = ((viewHeight + extraHeight) * scale).roundToInt()
                renderWidth = ((tile.rect.left - offsetX) * scale).roundToInt()
                renderHeight = ((tile.rect.top - offsetY) * scale).roundToInt()
            } else {
                renderLeft = (((viewWidth - firstPageWidth) + extraWidth) * scale).roundToInt()
                renderTop = ((viewHeight + extraHeight) * scale).roundToInt()
                renderWidth = ((tile.rect.left - offsetX - firstPageWidth) * scale).roundToInt()
                renderHeight = ((tile.rect.top - offsetY) * scale).roundToInt()
            }
        } else {
            renderLeft = ((viewWidth + extraWidth) * scale).roundToInt()
            renderTop = ((viewHeight + extraHeight) * scale).roundToInt()
            renderWidth = ((tile.rect.left - offsetX) * scale).roundToInt()
            renderHeight = ((tile.rect.top - offsetY) * scale).roundToInt()
        }
        // If the pool cannot supply a bitmap, recovery is started on a background thread and this
        // call ends without rendering. onFinish is passed on to the retry.
        val bitmap: Bitmap = try {
            obtainRenderer(pdfZoomView!!.context).obtainBitmap()
        } catch (e: Throwable) {
            runOnBGThread {
                recycleTileDelayed(tile, this, isCancelled, onFinish)
            }
            return
        }
        // With no page under the tile, nothing is rendered and onFinish is not called here.
        if (page != null) {
            val callback = TileRenderCallback(tile, this, onFinish)
            renderer?.renderPage(
                page,
                renderLeft,
                renderTop,
                renderWidth,
                renderHeight,
                bitmap,
                isCancelled,
                callback
            )
        }
    }

    private fun findPageAt(rect: RectF): Page? {
        if (pdfZoomView == null) return null
        val firstPage = pdfZoomView!!.firstPage
        if (!pdfZoomView!!.hasSecondPage()) {
            return firstPage
        }

        var firstPageWidth = pdfZoomView!!.firstPage!!.width
        var firstPageHeight = pdfZoomView!!.firstPage!!.height

        val secondPageHeight = pdfZoomView!!.secondPage!!.height
        var secondPageWidth = pdfZoomView!!.secondPage!!.width

        if (firstPageHeight < secondPageHeight) {
            val scaleFactor = secondPageHeight / firstPageHeight
            firstPageWidth *= scaleFactor
            firstPageHeight *= scaleFactor
        } else if (firstPageHeight > secondPageHeight) {
            val scaleFactor = firstPageHeight / secondPageHeight
            secondPageWidth *= scaleFactor
        }
        val scaleFactor = min(viewWidth / (firstPageWidth + secondPageWidth), viewHeight / (firstPageHeight))
        firstPageWidth *= scaleFactor
        // A rect whose centre lies right of the first page belongs to the second page.
        return if (0.5f * (rect.right + rect.left) > ((firstPageWidth) + offsetX)) {
            pdfZoomView!!.secondPage
        } else {
            firstPage
        }
    }
}
