package evdarix.onereader

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.evdarix.onereader.R
import com.evdarix.onereader.data.product.Page
import com.evdarix.onereader.data.product.PageDirection
import com.evdarix.onereader.utils.AppLogger

/** Told which page of the flat plan the reader picked. */
interface OnPageSelectedListener {
    fun onPageSelected(page: Page)
}

/**
 * The flat plan: one thumbnail per page, the selected page marked. A tap selects the page, goes to
 * it through [onPageClick] (its number) and tells the [OnPageSelectedListener]. In double-page
 * mode the spread of the selected page is marked.
 */
class FlatPlanAdapter(
    private val isDoublePage: Boolean,
    private val assetsRepository: AssetsRepository,
    private val onPageClick: (Int) -> Unit
) : ListAdapter<Page, ThumbnailViewHolder>(DIFF), ImageLoader {

    private var selectedPage = 0
    private var pageDirection = PageDirection.LEFT_TO_RIGHT
    private var onPageSelectedListener: OnPageSelectedListener? = null

    fun setOnPageSelected(listener: OnPageSelectedListener) {
        onPageSelectedListener = listener
    }

    fun setPageDirection(direction: PageDirection) {
        pageDirection = direction
    }

    fun setSelectedPage(pageNumber: Int) {
        selectedPage = pageNumber
        notifyItemRangeChanged(0, itemCount)
    }

    /** The position of the selected page. */
    fun getPosition(): Int = getPosition(selectedPage)

    /** The position of page [pageNumber], 0 when the flat plan has no such page. */
    fun getPosition(pageNumber: Int?): Int =
        currentList.indexOfFirst { it.number == pageNumber }.coerceAtLeast(0)

    private fun isSelected(page: Page): Boolean {
        if (page.number == selectedPage) return true
        // A spread is the cover alone, then pages 2-3, 4-5...
        return isDoublePage && selectedPage > 1 && page.number > 1 && page.number / 2 == selectedPage / 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.thumbnail, parent, false)
        return ThumbnailViewHolder(view, assetsRepository) { error ->
            AppLogger.channel.e(TAG, "Thumbnail could not be loaded", error)
        }
    }

    override fun onBindViewHolder(holder: ThumbnailViewHolder, position: Int) {
        val page = getItem(position)
        holder.bind2(page, isSelected(page), this)
    }

    override fun onPageClick(page: Page) {
        setSelectedPage(page.number)
        onPageClick(page.number)
        onPageSelectedListener?.onPageSelected(page)
    }

    private companion object {
        val TAG: String = FlatPlanAdapter::class.java.simpleName

        val DIFF = object : DiffUtil.ItemCallback<Page>() {
            override fun areItemsTheSame(oldItem: Page, newItem: Page) = oldItem.number == newItem.number
            override fun areContentsTheSame(oldItem: Page, newItem: Page) = oldItem == newItem
        }
    }
}
