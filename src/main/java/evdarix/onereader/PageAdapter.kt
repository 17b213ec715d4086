package evdarix.onereader

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.evdarix.onereader.R
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.PageDirection

/**
 * RecyclerView adapter for the reader pages.
 *
 * ### Single page mode (doublePage = false)
 * Each adapter position shows the item at the same index.
 *
 * ### Double page mode (doublePage = true)
 * ```
 * Adapter pos 0        ↔  items[0] alone
 * Adapter pos p (≥ 1)  ↔  items[2p - 1], items[2p]
 * Last adapter pos     ↔  items[2p - 1] alone when the item count is even
 * ```
 * Pairs are reversed when [pageDirection] is [PageDirection.RIGHT_TO_LEFT].
 *
 * [mapPosition] converts an adapter position to the index of its first item.
 */
class PageAdapter(
    var doublePage: Boolean,
    var assetsRepository: AssetsRepository,
    private val placeholder: Bitmap?,
    var pageDirection: PageDirection = PageDirection.LEFT_TO_RIGHT,
    val onViewClickListener: () -> Unit,
    val onEnrichmentClicked: (Box) -> Unit,
    val onZoomChanged: (Float) -> Unit,
    val onFailure: (ReaderError) -> Unit
) : ListAdapter<AdapterPageModel, PageViewHolder2>(PageDiffCallback()) {

    /**
     * Read only in onCreateViewHolder, so a change reaches holders created afterwards and not ones
     * that already exist.
     */
    private var zoomEnabled = false

    // In double-page mode the first item sits alone at position 0 and the
    // remaining items are grouped in pairs.
    override fun getItemCount() =
        if (!doublePage) super.getItemCount()
        else if (super.getItemCount() > 0) super.getItemCount() / 2 + 1
        else 0

    /**
     * Maps an adapter position to the index of its first item. Only meaningful when
     * [doublePage] is `true`; in single-page mode the adapter position is returned as-is.
     *
     * Adapter pos p (≥ 1) → `2*p - 1`.
     */
    fun mapPosition(position: Int) =
        if (!doublePage) position else (position - 1) * 2 + 1

    fun setZoomEnabled(isEnabled: Boolean) {
        zoomEnabled = isEnabled
    }

    /**
     * In double-page mode this gives an even count: 5 items give an item count of 3, which gives 4
     * pages.
     */
    fun getPageCount() =
        if (doublePage) (itemCount - 1) * 2 else itemCount

    override fun onBindViewHolder(holder: PageViewHolder2, position: Int) {
        // Holders are reused across positions, so zoom is reset before any pages are bound.
        holder.disableZoom()

        if (position == 0) {
            // Position 0 always shows the first item on its own, together with the placeholder bitmap.
            holder.bindPages(listOf(getItem(position).page))
            holder.showBitmap(placeholder)
        } else if (!doublePage) {
            holder.bindPages(listOf(getItem(position).page))
        } else {
            // Last position holds a single item when the item count is even.
            if (position == itemCount - 1 && super.getItemCount() % 2 == 0) {
                // For 4 items the item count is 3, so last position 2 maps to index 3, which is
                // the last item.
                holder.bindPages(listOf(getItem(mapPosition(position)).page))
            } else {
                // Regular double-page spread.
                val pair = listOf(
                    getItem(mapPosition(position)),
                    getItem(mapPosition(position)+1)
                )
                // The list order passed to bindPages is the order the pages are shown in, so
                // right-to-left swaps the pair.
                val sorted = if(pageDirection == PageDirection.RIGHT_TO_LEFT) pair.reversed() else pair
                holder.bindPages(sorted.map { it.page })
            }
        }
    }

    /**
     * zoomEnabled is copied into the holder here, once, at creation.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder2 {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.page_view_holder, parent, false)

        return PageViewHolder2(
            view = view,
            onViewClick = onViewClickListener,
            onEnrichmentClicked = onEnrichmentClicked,
            onZoomChanged = onZoomChanged,
            onFailure = onFailure,
            zoomEnabled = this.zoomEnabled,
            assetsRepository = assetsRepository
        )
    }

    /**
     * Clears the holder's zoom and content before it goes back to the pool, so it keeps nothing
     * from its previous page.
     */
    override fun onViewRecycled(holder: PageViewHolder2) {
        super.onViewRecycled(holder)
        holder.disableZoom()
        holder.clearContent()
    }
}
