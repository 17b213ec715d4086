/*
 * Manages a multi-level grid of square tiles over a zoomable view and decides on each frame which
 * tiles to load, draw or unload. The grid for every level from minLevel to maxLevel is built once,
 * when the ZoomView is first attached, from the view's size and the attacher's offsets. Subclasses
 * supply createTile, loadTile and unloadTile. On each draw the matrix scale picks a level, and
 * only tiles of that level and the one below that intersect the visible area are loaded or drawn.
 */
package evdarix.onereader

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.SparseArray
import androidx.core.util.keyIterator
import com.evdarix.onereader.feature.zoom.view.ZoomView
import kotlin.math.roundToInt

abstract class ZoomTileManager(
    private var minLevel: Int,
    private var maxLevel: Int,
    enabled: Boolean
) : ZoomView.ZoomRenderer, Destroyable {

    /**
     * Maps each level to all of its tiles; filled in setZoomView.
     */
    private val tileCache = SparseArray<List<Tile>>()
    private var enabled = false

    var offsetX: Int = 0
        private set
    var offsetY: Int = 0
        private set
    var extraWidth: Int = 0
        private set
    var extraHeight: Int = 0
        private set

    private var zoomView: ZoomView? = null
    private var visibleRect: RectF? = null

    var viewWidth = -1
        private set
    var viewHeight = -1
        private set

    /**
     * destroy only clears this flag, while setEnabled(false) also unloads tiles.
     */
    init {
        this.enabled = enabled
    }

    protected abstract fun createTile(level: Int, bounds: RectF): Tile

    protected abstract fun loadTile(tile: Tile)

    protected abstract fun unloadTile(tile: Tile)

    fun clearTiles() {
        tileCache.keyIterator().forEach { level ->
            tileCache[level].forEach { tile ->
                unloadTile(tile)
                tile.setVisible(false)
            }
        }
        invalidateView()
    }

    /**
     * Requires the view's attacher to be non-null. The grid covers the view size plus the
     * attacher's right and bottom offsets, shifted by its left and top offsets.
     */
    override fun setZoomView(zoomView: ZoomView) {
        this.zoomView = zoomView
        visibleRect = RectF()
        viewWidth = zoomView.width
        viewHeight = zoomView.height
        offsetX = zoomView.attacher!!.offsetLeft().roundToInt()
        offsetY = zoomView.attacher!!.offsetTop().roundToInt()
        extraWidth = zoomView.attacher!!.offsetRight().roundToInt()
        extraHeight = zoomView.attacher!!.offsetBottom().roundToInt()
        val mw = viewWidth + extraWidth
        val mh = viewHeight + extraHeight
        for (level in minLevel..maxLevel) {
            val tiles = ArrayList<Tile>()
            // Shift the first column left until it starts at or before 0
            var startX = scaleFactor.roundToInt()
                .toFloat()
            // With the default scaleFactor of 0 the grid starts at 0; a scale factor of 1000 would
            // step from 1000 to 232 to -536.
            while (startX > 0f) {
                startX -= MAX_TILE_SIZE.toFloat()
            }
            var startY = 0f
            // Level L splits the 768 maximum into 2^(L-1) parts, so level 1 uses 768-unit tiles
            // and level 3 uses 192-unit tiles.
            val divider = getTileCount(level)
            val size = MAX_TILE_SIZE * 1.0f / divider
            // Rows and columns are added until they reach the extended height and width, so the
            // last tiles may run past that edge.
            while (startY < mh) {
                var x = startX
                while (x < mw) {
                    val left = x + offsetX
                    val top = startY + offsetY
                    val tileBounds =
                        RectF(left * 1.0f, top * 1.0f, (left + size) * 1.0f, (top + size) * 1.0f)
                    tiles.add(createTile(level, tileBounds))
                    x += size
                }
                startY += size
            }
            tileCache.put(level, tiles)
        }
    }

    override fun destroy() {
        enabled = false
    }

    open val scaleFactor: Float
        get() = 0.0f

    fun invalidateView(): Unit? {
        return zoomView?.postInvalidate()
    }

    fun requestRender(): Unit? {
        return invalidateView()
    }

    /**
     * Disabling unloads every tile; enabling only posts a redraw so that draw reloads visible
     * tiles.
     */
    fun setEnabled(enabled: Boolean) {
        if (this.enabled == enabled) return
        this.enabled = enabled
        if (enabled) {
            invalidateView()
        } else {
            clearTiles()
        }
    }

    override fun draw(zoomView: ZoomView, canvas: Canvas, isAnimating: Boolean) {
        // The grid is built on the first draw from the view's size at that moment; draw does not
        // rebuild it afterwards.
        if (this.zoomView == null) {
            setZoomView(zoomView)
        }
        if (!enabled) return

        val matrix = zoomView.attacher!!.displayMatrix()
        val matrixValues = FloatArray(9)
        matrix.getValues(matrixValues)
        val scale = matrixValues[Matrix.MSCALE_X]
        val relX = matrixValues[Matrix.MTRANS_X]
        val relY = matrixValues[Matrix.MTRANS_Y]
        // Scale is boosted by 1.33 before a level is chosen; for example, scale 1.5 gives
        // round(1.995) = 2, which maps to level 2.
        val level = getLevelFor((scale * 1.33f).roundToInt())
        if (visibleRect != null) {
            // When the canvas is as wide as the view, the left edge reduces to -relX / scale, in
            // the unscaled coordinates that the tile rects use.
            visibleRect!!.set(
                -relX * viewWidth * 1.0f / (canvas.width * scale),
                -relY * viewHeight * 1.0f / (canvas.height * scale),
                -relX * viewWidth * 1.0f / (canvas.width * scale) + viewWidth * 1.0f / scale,
                -relY * viewHeight * 1.0f / (canvas.height * scale) + viewHeight * 1.0f / scale
            )
        }
        // Only the current level and the one below are loaded and drawn; tiles on other levels
        // are unloaded and hidden.
        for (i in minLevel..maxLevel) {
            // If the chosen level lies above maxLevel + 1, no level matches and every tile is
            // unloaded.
            if (i == level || i == level - 1) {
                for (tile in tileCache[i]) {
                    if (RectF.intersects(tile.rect, visibleRect!!)) {
                        // When hasBitmapChanged reports false, the tile is asked to load instead
                        // of being drawn this frame.
                        if (!DrawableUtils.hasBitmapChanged(tile.drawable, zoomView.context)) {
                            loadTile(tile)
                        } else {
                            // Maps the tile rect to screen pixels by scaling and adding the
                            // translation; a tile at left 384, with scale 2 and relX -100, lands
                            // at 668.
                            tile.drawable!!.setBounds(
                                (relX + tile.rect.left * scale / 1.0f).roundToInt(),
                                (relY + tile.rect.top * scale / 1.0f).roundToInt(),
                                (relX + tile.rect.right * scale / 1.0f).roundToInt(),
                                (relY + tile.rect.bottom * scale / 1.0f).roundToInt()
                            )
                            // While animating, bounds are updated but nothing is drawn; otherwise
                            // a recycled bitmap triggers a reload instead of a draw.
                            if (!isAnimating) {
                                val bitmapDrawable = tile.drawable as BitmapDrawable
                                if (bitmapDrawable.bitmap.isRecycled) {
                                    loadTile(tile)
                                } else {
                                    tile.drawable!!.draw(canvas)
                                }
                            }
                        }
                        tile.setVisible(true)
                    } else {
                        // Only tiles holding a drawable or reporting loaded are unloaded, but
                        // every tile here is marked hidden.
                        if (tile.drawable != null || tile.isLoaded) {
                            unloadTile(tile)
                        }
                        tile.setVisible(false)
                    }
                }
            } else {
                for (tile in tileCache[i]) {
                    if (tile.drawable != null || tile.isLoaded) {
                        unloadTile(tile)
                    }
                    tile.setVisible(false)
                }
            }
        }
    }

    /**
     * Identity is the level plus the four edges. hashCode sums their truncated values, so equal
     * tiles get equal hashes; for example, level 2 with edges 0, 0, 384 and 384 gives 770.
     */
    abstract class Tile {
        abstract val level: Int
        abstract val left: Float
        abstract val top: Float
        abstract val right: Float
        abstract val bottom: Float

        abstract val drawable: Drawable?
        abstract val isRendering: Boolean
        abstract val isLoading: Boolean
        val isLoaded: Boolean get() = isLoading
        open fun setVisible(visible: Boolean) {}

        val rect: RectF
            get() = RectF(left, top, right, bottom)

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Tile) return false
            if (level != other.level) return false
            if (top != other.top) return false
            if (left != other.left) return false
            if (right != other.right) return false
            if (bottom != other.bottom) return false
            return true
        }

        override fun hashCode(): Int {
            return level + left.toInt() + right.toInt() + top.toInt() + bottom.toInt()
        }


        override fun toString(): String {
            return "z:$level/l:$left;t:$top;r:$right;b:$bottom"
        }
    }

    companion object {
        // Maximum edge length of a tile
        private val MAX_TILE_SIZE = 768

        val maxSize: Int
            get() {
                return MAX_TILE_SIZE
            }

        // 2^(power - 1), or 1 when power <= 1
        fun getTileCount(power: Int): Int {
            // For instance, power 3 doubles twice to 4, the tile divider used for level 3.
            var res = 1
            for (i in 1 until power) {
                res = res shl 1
            }
            return res
        }

        // 1 plus the number of halvings needed to bring scale down to 1
        fun getLevelFor(scale: Int): Int {
            // Scale 1 stays at level 1, scales 2 and 3 give level 2, and scales 4 through 7 give
            // level 3.
            var result = 1
            var i = scale
            while (i > 1) {
                result += 1
                i = i shr 1
            }
            return result
        }
    }

}
